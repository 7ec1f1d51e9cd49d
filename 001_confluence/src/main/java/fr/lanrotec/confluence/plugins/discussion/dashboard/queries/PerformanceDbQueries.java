/*
 * Builds the data behind a discussion dashboard by running native SQL against core tables
 * (CONTENT, SPACES, LABEL, BANDANA, BODYCONTENT, user_mapping, cwd_user) and a separate discussion
 * table, picking an SQL dialect for each query from the SPGDbUtils database checks.
 * getAllDiscussionsInfos reduces every discussion to per-space metrics, attaches each space's
 * discussion index page, and flags spaces whose index page carries the current user's favourite
 * label. getDiscussionsbyDiscussionTitle loads one page of discussions whose title matches a
 * fragment into a map keyed by page id string. It then passes that map through a fixed chain of
 * enrichment methods, each of which runs one more query and mutates the existing entries in place.
 * Most methods catch exceptions, log them at debug level and return whatever they had gathered.
 */
package fr.lanrotec.confluence.plugins.discussion.dashboard.queries;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import fr.lanrotec.confluence.plugins.api.model.dto.DashboardSpaceResult;
import fr.lanrotec.confluence.plugins.api.util.SPGDbUtils;
import fr.lanrotec.confluence.plugins.api.util.SPGUserUtils;
import fr.lanrotec.confluence.plugins.discussion.dashboard.model.CommentDashboardElementInfos;
import fr.lanrotec.confluence.plugins.discussion.dashboard.model.DiscussionDashboardElementInfos;
import fr.lanrotec.confluence.plugins.discussion.model.User;
import fr.lanrotec.confluence.formatting.utilities.ConversionUtils;
import fr.lanrotec.confluence.plugins.api.util.SPGGeneralUtils;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-request state: each query method fetches an EntityManager from the provider when it
 * runs, and only the title count goes through the transactional executor with a raw JDBC
 * connection.
 */
public class PerformanceDbQueries {

    /**
     * Keys of the metrics map stored in each DashboardSpaceResult by getAllDiscussionsInfos; a
     * consumer must read the metrics with these exact strings.
     */
    private static final String DISCUSSION_DISCUSSION_KEY = "discussion.dashboard.discussions";
    private static final String DISCUSSION_CONTRIBUTORS_KEY = "discussion.dashboard.contributors";
    private static final String DISCUSSION_COMMENTS_KEY = "discussion.dashboard.comments";
    private static final Logger LOG = LoggerFactory.getLogger(PerformanceDbQueries.class);
    /**
     * Used only by countDiscussionsbyDiscussionTitle, which needs a plain JDBC Connection for a
     * PreparedStatement rather than a JPA native query.
     */
    private TransactionalExecutorFactory transactionalExecutorFactory;
    /**
     * Source of the EntityManager for every JPA native query here; it is asked for a manager on
     * each call instead of holding one in a field.
     */
    @ComponentImport 
    private EntityManagerProvider entityManagerProvider;
    
    /**
     * Both collaborators arrive through the constructor and are only stored, so no query runs
     * until a public method is called.
     */
    public PerformanceDbQueries(EntityManagerProvider entityManagerProvider, 
      TransactionalExecutorFactory transactionalExecutorFactory ) {
        this.entityManagerProvider = entityManagerProvider;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
    }
    
    /*
    * get All discussions data by space (count Comment / CountDiscussion / LastUpdate Date)
    */
    public Map<String,DashboardSpaceResult> getAllDiscussionsInfos() throws Exception {
        // Result keyed by space key; only spaces returned by the first aggregate query get an
        // entry, and later steps only update those entries.
        Map<String, DashboardSpaceResult> map = new HashMap<String, DashboardSpaceResult>();
        // Collects the space keys in row order so they can be turned into the quoted IN list of
        // the index-page query.
        List<String> spaceKeys = new ArrayList<String>();
        // Index page ids from the BANDANA lookup, deduplicated; they become the numeric IN list of
        // the favourite-label query.
        Set<String> pageidsSet = new HashSet<>();
        ResultSet pageInfoResultSet = null;
        ResultSet discussionPageFavoriteResultSet = null;
        ResultSet labelIdResultSet = null;
        Connection connection = null;
        String requestDiscussionInfoQuery = "";
        String requestDiscussionsPageQuery = "";
        String requestDiscussionPagefavouriteQuery = "";
        String requestLabelIdQuery = "";

       try {
         EntityManager entityManager = entityManagerProvider.getEntityManager();
         // PostgreSQL folds unquoted identifiers to lower case, so the discussion table and its
         // upper-case column names must be double-quoted, while the core tables are written in
         // lower case unquoted.
         if (SPGDbUtils.isPostgreSQLDatabase()){
          // A content row joins a discussion either when it is the discussion page itself
          // (contentid) or when it is a COMMENT whose pageid is that page. Per space this gives
          // distinct creators over pages and comments, distinct discussions, the number of matched
          // rows with a non-null pageid, and the newest lastmoddate among them.
          requestDiscussionInfoQuery = "select ds.\"SPACE_KEY\" spacekey, count(distinct cn.creator) countcreator, count(distinct ds.\"ID\") countdiscussion, count(cn.pageid) countcomments, max(cn.lastmoddate) lastmodifdiscussion \r\n" + //
                                 "FROM content  cn , \"AO_0FD6DB_DISCUSSION\"  ds  \r\n" + //
                                 "where  ds.\"PAGE_ID\" = cn.contentid OR ( ds.\"PAGE_ID\" = cn.pageid AND cn.contenttype = 'COMMENT') \r\n" + //
                                 "group by ds.\"SPACE_KEY\"order by lastModifDiscussion";
         }else {
              // Same aggregate for the other databases, with unquoted names, which they match
              // without regard to case.
              requestDiscussionInfoQuery = "select ds.SPACE_KEY spacekey, count(distinct cn.CREATOR) countCreator, count(distinct ds.ID) countDiscussion, count(cn.PAGEID) countComments, max(cn.LASTMODDATE) lastModifDiscussion\r\n" + //
                                 "FROM CONTENT  cn , AO_0FD6DB_DISCUSSION  ds\r\n" + //
                                 "where  ds.PAGE_ID = cn.CONTENTID OR ( ds.PAGE_ID = cn.PAGEID AND cn.CONTENTTYPE = 'COMMENT')\r\n" + //
                                 "group by ds.SPACE_KEY \r\n" + //
                                 "order by lastModifDiscussion";
             }
            
            LOG.info("requestDiscussionInfoQuery 1"+ requestDiscussionInfoQuery);

            Query query = entityManager.createNativeQuery(requestDiscussionInfoQuery);
            // Each row is an Object[]: [0] space key, [1] contributor count, [2] discussion count,
            // [3] comment count, [4] newest modification date.
            List<Object[]> rs = query.getResultList();
              LOG.info("requestDiscussionInfoQuery - size"+ rs.size());
                 for (Object[] oneLineResult : rs) {
                  
                    DashboardSpaceResult disuccusionSpaceResult = new DashboardSpaceResult();
                    Map<String, Integer> metrics = new HashMap<String, Integer>();

                    // The key is added to spaceKeys before the null check below, so the IN list is
                    // built from every returned row.
                    String spaceKey = (String) oneLineResult[0];
                    spaceKeys.add(spaceKey);
                    
                    // A row whose space key is null produces no map entry, so the later steps
                    // cannot find it through map.get.
                    if(oneLineResult[0] != null){

                      // Count columns reach Java as whatever numeric type the JDBC driver returns,
                      // so they go through ConversionUtils.convertToInteger rather than a direct
                      // cast.
                      metrics.put(DISCUSSION_CONTRIBUTORS_KEY,ConversionUtils.convertToInteger(oneLineResult[1]));
                      metrics.put(DISCUSSION_DISCUSSION_KEY, ConversionUtils.convertToInteger(oneLineResult[2]));
                      metrics.put(DISCUSSION_COMMENTS_KEY, ConversionUtils.convertToInteger(oneLineResult[3]));
                      disuccusionSpaceResult.setMetrics(metrics);
                      // The aggregated date is cast to java.util.Date, which also accepts a
                      // java.sql.Timestamp because Timestamp extends Date.
                      disuccusionSpaceResult.setLastUpdate((Date) oneLineResult[4]);
                      map.put(spaceKey,disuccusionSpaceResult);

                    }
             }
            // Get PageId, KeySpace, NameofSpace
            String joinedSpaceKeys = String.join("','", spaceKeys);
            // The keys are joined with "','" and wrapped in quotes inside the SQL, so keys DEV and
            // OPS become IN ('DEV','OPS'). On SQL Server and Oracle the stored value is CAST to
            // VARCHAR(30) so it comes back as a character string, which the (String) cast when
            // reading the row expects.
            if(SPGDbUtils.isSQLServerDatabase()|| SPGDbUtils.isOracleDatabase()){
            // BANDANA holds settings by context and key; here the context is a space key, matched
            // against SPACES to get the space name, and the key is discussionIndexPageId.
            requestDiscussionsPageQuery =
            "SELECT CAST(bdn.BANDANAVALUE AS VARCHAR(30)) indexpageid , bdn.BANDANACONTEXT keyspace, sps.SPACENAME nameofspace \r\n" + //
            "FROM BANDANA bdn\r\n" + //
            "JOIN SPACES sps on sps.SPACEKEY = bdn.BANDANACONTEXT\r\n" + //
            "WHERE bdn.BANDANAKEY = 'discussionIndexPageId' and bdn.BANDANACONTEXT in ('"+joinedSpaceKeys+"')";
             }else 
             if (SPGDbUtils.isOracleDatabase()) {
              requestDiscussionsPageQuery = 
              "SELECT CAST(bdn.BANDANAVALUE AS VARCHAR(30)) indexpageid , bdn.BANDANACONTEXT keyspace, sps.SPACENAME nameofspace \r\n" + //
                "FROM BANDANA bdn\r\n" + //
                "JOIN SPACES sps on sps.SPACEKEY = bdn.BANDANACONTEXT\r\n" + //
                "WHERE bdn.BANDANAKEY = 'discussionIndexPageId' and bdn.BANDANACONTEXT in ('"+joinedSpaceKeys+"')";
             }else {
                // Branch for the remaining databases, where BANDANAVALUE is read without a cast.
                requestDiscussionsPageQuery = 
                "SELECT bdn.BANDANAVALUE indexpageid , bdn.BANDANACONTEXT keyspace, sps.SPACENAME nameofspace \r\n" + //
                "FROM BANDANA bdn\r\n" + //
                "JOIN SPACES sps on sps.SPACEKEY = bdn.BANDANACONTEXT\r\n" + //
                "WHERE bdn.BANDANAKEY = 'discussionIndexPageId' and bdn.BANDANACONTEXT in ('"+joinedSpaceKeys+"')";
             }
            
            
          
            // Each row yields [0] the stored setting text, [1] the space key, [2] the space
            // display name.
            Query DiscussionsPageQuery = entityManager.createNativeQuery(requestDiscussionsPageQuery);
            List<Object[]> discussionsPageQueryResult  = DiscussionsPageQuery.getResultList();
          
               for (Object[] oneLineResult : discussionsPageQueryResult) {

                 // The stored value is text with the id inside a long element, so
                 // "<long>4521</long>" gives "4521" and text without that element gives an empty
                 // string.
                 String idPage = getDiscussionIndexPageId((String)oneLineResult[0]);
                 String spacekey = (String)oneLineResult[1];
                 String nameOfSpace = (String)oneLineResult[2];
                 // Anonymous subclasses override only the getters the dashboard result uses
                 // (title, id, key), so no Page or Space is loaded from the database. idPage,
                 // spacekey and nameOfSpace are captured by these classes and so must stay
                 // effectively final.
                 Page indexPage = new Page() {  public String getDisplayTitle()  { return "Discussions"; } public String getIdAsString() { return idPage;} };
                 Space space =  new Space() {  public String getKey() { return spacekey; } public String getDisplayTitle()  { return nameOfSpace; } };
                 // The lookup relies on the first query having created an entry for this key,
                 // since the IN list was built from the keys it returned.
                 DashboardSpaceResult disuccusionSpaceResult  = map.get(spacekey);
                 
                 // Only the first BANDANA row for a space sets home, space and watch=false; later
                 // rows for the same space still add their page id to pageidsSet below.
                 if(disuccusionSpaceResult.getHome() == null){
                        disuccusionSpaceResult.setHome(indexPage);
                        disuccusionSpaceResult.setSpace(space);
                        disuccusionSpaceResult.setWatch(false);

                        
                  }
                  // Every index page id is kept here, including those of spaces whose home was
                  // already set.
                  pageidsSet.add(idPage);
            } 

            // get the Id of favourite Label 
           
            String labelID = "";
                // Finds the id of the label named favourite whose owner maps, through
                // user_mapping, to the current user. LIKE without wildcard characters matches the
                // name exactly, and the user name is a bound parameter.
                requestLabelIdQuery= "SELECT l.LABELID favouritelabelid\r\n" + //
                                            "\tFROM LABEL l JOIN user_mapping u on l.OWNER = u.user_key\r\n" + //
                                            "\tWHERE l.NAME LIKE 'favourite'\r\n" + //
                                            "\tand u.username = :currentUserName\r\n";
            LOG.debug("requestLabelIdQuery 3" + requestLabelIdQuery);            
            Query labelIdQuery = entityManager.createNativeQuery(requestLabelIdQuery);
            // SPGUserUtils supplies the name of the user running the request, so the watch flags
            // differ from user to user.
            labelIdQuery.setParameter("currentUserName", SPGUserUtils.getCurrentUserName());
            List<Object> labelIdQueryResult  = labelIdQuery.getResultList();
              LOG.debug("requestLabelIdQuery 3" + labelIdQueryResult.size());    
            // If several rows come back, each one overwrites labelID, so the last row's id wins.
            for(Object oneLineResult : labelIdQueryResult ){    
                labelID = ConversionUtils.convertToInteger(oneLineResult).toString(); 
                            
            }


            // get keyspace from the discution favourite
            if(labelID !=null && labelID !="" && !pageidsSet.isEmpty()){
          // Runs only when a favourite label id was found and at least one index page id was
          // collected. It returns the space key of every index page carrying that label; pages
          // {"101","202"} give IN (101,202).
          requestDiscussionPagefavouriteQuery = 
                        "SELECT  sp.SPACEKEY keyspace\r\n" + //
                        "FROM  CONTENT_LABEL t, CONTENT c, SPACES sp\r\n" + //
                        "WHERE  t.CONTENTID = c.CONTENTID\r\n" + //
                        "and sp.SPACEID = c.SPACEID\r\n" + //
                        "AND t.LABELID = "+labelID+" \r\n" + //
                        "AND c.CONTENTID IN ("+String.join(",",pageidsSet)+")";
          if(SPGDbUtils.isSQLServerDatabase()){
            requestDiscussionPagefavouriteQuery = 
                        "SELECT  sp.SPACEKEY keyspace\r\n" + //
                        "FROM  CONTENT_LABEL t, CONTENT c, SPACES sp\r\n" + //
                        "WHERE  t.CONTENTID = c.CONTENTID\r\n" + //
                        "and sp.SPACEID = c.SPACEID\r\n" + //
                        "AND t.LABELID = "+labelID+" \r\n" + //
                        "AND c.CONTENTID IN ("+String.join(",",pageidsSet)+")";
          }                  
             
          LOG.debug("requestDiscussionPagefavouriteQuery 4" + requestDiscussionPagefavouriteQuery);  
          Query discussionPagefavouriteQuery = entityManager.createNativeQuery(requestDiscussionPagefavouriteQuery);
          List<Object> discussionPagefavouriteQueryResult  = discussionPagefavouriteQuery.getResultList();
            LOG.debug("discussionPagefavouriteQueryResult 4" + discussionPagefavouriteQueryResult.size());  
                // With one selected column, getResultList returns one scalar per row instead of an
                // Object[], so each element is the space key itself.
                for(Object oneLineResult : discussionPagefavouriteQueryResult  ) {    
                    Boolean watch = true;
                    String newQuerySpaceKey = oneLineResult.toString();    
                    DashboardSpaceResult disuccusionSpaceResult = map.get(newQuerySpaceKey);
                    // A space key that has no dashboard entry is skipped, and the watch flag of
                    // every other space stays false.
                    if(disuccusionSpaceResult !=null){
                        
                        disuccusionSpaceResult.setWatch(watch);

                    }

                }
            }
                
          }catch(Exception e) {
            // Unlike the enrichment methods, this one logs and rethrows, so the caller gets no
            // partial map on failure.
            LOG.debug(SPGGeneralUtils.stackTraceToString(e));
            throw e;
        } 

        LOG.debug("number of map "+ map.size());
        return map;

    }
    /**
     * Counts, for every label other than discussion-blueprint, how many content-label links exist
     * on content that also carries discussion-blueprint. Returns an empty map when that label does
     * not exist or when any query fails.
     */
    public Map<String, Integer> getDiscussionLabelsDashboard() throws Exception {


        // Keyed by label name, with the number of tagged items as the value.
        Map<String, Integer> labelResult = new HashMap<String, Integer>();
        EntityManager entityManager = entityManagerProvider.getEntityManager();
        String labelIdRequestQuery ="";
        Integer labelId = null;

        try{


        if(SPGDbUtils.isMYSQLDatabase() || SPGDbUtils.isSQLServerDatabase() || SPGDbUtils.isOracleDatabase()){

            labelIdRequestQuery = "SELECT LABELID from LABEL WHERE NAME = 'discussion-blueprint'";

        }else{

            labelIdRequestQuery ="SELECT labelid from label WHERE name = 'discussion-blueprint'";

        }
       
        Query rsLabelQuery = entityManager.createNativeQuery(labelIdRequestQuery);
        List<Object> rsLabelQueryResult = rsLabelQuery.getResultList();
        // If several labels are named discussion-blueprint, only the id in the first returned row
        // is used.
        if (!rsLabelQueryResult.isEmpty())  { 
             labelId = ConversionUtils.convertToInteger(rsLabelQueryResult.get(0));
             // The id found above is written into the SQL text by LabelQueryBuild.
             Query countPagesBylabelQuery = entityManager.createNativeQuery(LabelQueryBuild(labelId));
             List<Object[]> countPagesBylabelQueryResult = countPagesBylabelQuery.getResultList();
                for(Object[] oneLineResult :  countPagesBylabelQueryResult) {
                    // Row [0] is the label name and [1] its count, whose numeric type depends on
                    // the driver.
                    labelResult.put((String)oneLineResult[0],ConversionUtils.convertToInteger(oneLineResult[1]));
                }   
            }
         } catch(Exception e) {
            // The error is only logged, so a failure shows up as an empty or partly filled map.
            LOG.debug(SPGGeneralUtils.stackTraceToString(e));
        }

        return labelResult;

    }

    /**
     * Build query to get Labels by labelId
     */
    public String LabelQueryBuild(int labelId){
       
        // The correlated EXISTS keeps a CONTENT_LABEL row ctl only if the same content also has a
        // link to labelId. Example: page 10 tagged blueprint, faq and howto, and page 11 tagged
        // blueprint and faq, give faq=2 and howto=1, and blueprint itself is excluded by name.
        // labelId is an int, so it goes into the text as a plain number.
        if(SPGDbUtils.isMYSQLDatabase() || SPGDbUtils.isSQLServerDatabase() || SPGDbUtils.isOracleDatabase()){
        return          "SELECT lab.NAME, COUNT(ctl.ID) FROM CONTENT_LABEL ctl "
        +"Inner JOIN LABEL lab on ctl.LABELID = lab.LABELID "
        +"WHERE EXISTS (SELECT CONTENT.* FROM CONTENT "
        +"Inner JOIN CONTENT_LABEL on CONTENT_LABEL.CONTENTID = CONTENT.CONTENTID "
        +"WHERE ctl.CONTENTID = CONTENT.CONTENTID and CONTENT_LABEL.LABELID = "+labelId+") "
        +"and lab.NAME <> 'discussion-blueprint' GROUP by lab.NAME";
        } else{

            // Same query written with lower-case identifiers for the databases not listed in the
            // first branch.
            return  "SELECT lab.name, COUNT(ctl.id) FROM content_label ctl "
            +"Inner JOIN label lab on ctl.labelid = lab.labelid " 
            +"WHERE EXISTS (SELECT content.* FROM content "
            +"Inner JOIN content_label on content_label.contentid = content.contentid "
            +"WHERE ctl.contentid = content.contentid and content_label.labelid = "+labelId+") "
            +"and lab.name <> 'discussion-blueprint' GROUP by lab.name";
        }
    }

    /**
     * Counts discussions whose page title contains discussionTitle, through JDBC in a transaction,
     * and returns 0 when the query returns no row.
     */
    public Long countDiscussionsbyDiscussionTitle(String discussionTitle) throws Exception {

        // The callback receives a JDBC Connection from the SAL executor, and its return value
        // becomes the method's result.
        return transactionalExecutorFactory.create().execute(connection -> {

            Long discussionCount = 0L;

            String countQuery;

            // PostgreSQL needs the quoted upper-case names of the discussion table, as in the
            // other PostgreSQL queries.
            if (SPGDbUtils.isPostgreSQLDatabase()) {

                countQuery = 
        "SELECT COUNT(ds.\"ID\") " +
        "FROM \"AO_0FD6DB_DISCUSSION\" ds " +
        "INNER JOIN content cn ON ds.\"PAGE_ID\" = cn.contentid " +
        "WHERE cn.title LIKE ?";

            } else {

                countQuery = 
        "SELECT COUNT(ds.ID) " +
        "FROM AO_0FD6DB_DISCUSSION ds " +
        "INNER JOIN CONTENT cn ON ds.PAGE_ID = cn.CONTENTID " +
        "WHERE cn.TITLE LIKE ?";

            }

            // try-with-resources closes the statement and its result set even when reading fails.
            try (PreparedStatement ps = connection.prepareStatement(countQuery)) {

                // The fragment is wrapped in % so it matches anywhere in the title; "plan" matches
                // "Q1 plan review". Any % or _ inside the fragment also acts as a LIKE wildcard.
                ps.setString(1, "%" + discussionTitle + "%");

                try (ResultSet rs = ps.executeQuery()) {

                    // A COUNT without GROUP BY returns exactly one row, so at most one value is
                    // read.
                    if (rs.next()) {

                        // The count's Java type depends on the driver, so it goes through
                        // ConversionUtils.convertToLong instead of rs.getLong.
                        discussionCount = ConversionUtils.convertToLong(rs.getObject(1));

                    }

                }

            } catch (Exception e) {

                // Checked exceptions are wrapped in RuntimeException so the failure leaves the
                // callback and reaches the caller of execute.
                LOG.debug(SPGGeneralUtils.stackTraceToString(e));

                throw new RuntimeException(e);

            }

            return discussionCount;

        });

    }

    /**
     * Loads one page of discussions whose title contains discussionLikeTitle, sorted by title,
     * with limit rows after offset rows skipped. limit and offset are ints written straight into
     * the SQL. The resulting map, keyed by page id string, then goes through every enrichment
     * step.
     */
    public Map<String, DiscussionDashboardElementInfos> getDiscussionsbyDiscussionTitle(String discussionLikeTitle , int limit , int offset) throws Exception {
        LOG.info("------------- getDiscussionsbyDiscussionTitle -------------------");
        // Stays null if an exception occurs before the query is built; every enrichment method
        // returns a null map unchanged, so the caller then receives null rather than an empty map.
        Map<String, DiscussionDashboardElementInfos> discussionDashboardMap = null;
        // Ids of the last resolved comment of each discussion; LinkedHashSet drops duplicates and
        // keeps the order of first appearance.
        Set<String> lastresolvedComment = new LinkedHashSet<>();
        String searchDiscussionQuery = "";
        EntityManager entityManager = entityManagerProvider.getEntityManager();
      try{
            // The WHERE on cn.title discards rows whose content side is null, because LIKE against
            // NULL is never true. The full outer join therefore keeps discussions with or without
            // a category but drops categories without a discussion.
            if(SPGDbUtils.isPostgreSQLDatabase()){
                searchDiscussionQuery = "select cn.title discussiontitle, cn.creationdate discussioncreationdate, ds.\"PAGE_ID\" discussionpageid, ds.\"STATUS\" discussionstatus, ds.\"VIEWS\" discussionviews, \r\n" + //
                                        "ds.\"ARCHIVED\" discussionarchived, discat.\"NAME\" categoryname, discat.\"COLOR\" categorycolor, um.lower_username  discussioncreatorlowerusername,\r\n" + //
                                        "ds.\"RESOLVED_COMMENTS_ID\" resolvecomments, ds.\"SPACE_KEY\" discussionspaceKey \r\n" + //
                                        "from \"AO_0FD6DB_DISCUSSION\" ds \r\n" + //
                                        "inner join content cn   on ds.\"PAGE_ID\" = cn.contentid\r\n" + //
                                        "inner join user_mapping um on um.user_key = cn.creator\r\n" + //
                                        "full outer join \"AO_0FD6DB_DISCUSSION_CATEGORY\" discat on ds.\"CATEGORY_ID\" = discat.\"ID\"" +
                                        "where cn.title like :discussionLikeTitle \r\n"+
                                        "order by cn.title\r\n" + //
                                        "limit "+limit+" \r\noffset "+offset;
            }else if(SPGDbUtils.isMYSQLDatabase()){
                // MySQL has no FULL OUTER JOIN, so it is built as the UNION of a LEFT and a RIGHT
                // outer join; UNION removes the rows both halves return. The outer SELECT then
                // sorts and pages the combined rows.
                searchDiscussionQuery = "SELECT * \r\n" + //
                                        "FROM (\r\n" + //
                                        "SELECT cn.TITLE discussiontitle, cn.CREATIONDATE discussioncreationdate, ds.PAGE_ID discussionpageid, ds.STATUS discussionstatus, ds.VIEWS discussionviews, \r\n" + //
                                        "ds.ARCHIVED discussionarchived, discat.NAME categoryname, discat.COLOR categorycolor, um.lower_username  discussioncreatorlowerusername,\r\n" + //
                                        "ds.RESOLVED_COMMENTS_ID resolvecomments, ds.SPACE_KEY discussionspaceKey \r\n" + //
                                        "FROM AO_0FD6DB_DISCUSSION ds \r\n" + //
                                        "INNER JOIN CONTENT cn   ON ds.PAGE_ID = cn.CONTENTID\r\n" + //
                                        "INNER JOIN user_mapping um ON um.user_key = cn.CREATOR\r\n" + //
                                        "LEFT OUTER JOIN AO_0FD6DB_DISCUSSION_CATEGORY discat ON ds.CATEGORY_ID = discat.ID\r\n" + //
                                        "WHERE cn.TITLE LIKE :discussionLikeTitle \r\n" + //
                                        "UNION\r\n" + //
                                        "SELECT cn.TITLE discussiontitle, cn.CREATIONDATE discussioncreationdate, ds.PAGE_ID discussionpageid, ds.STATUS discussionstatus, ds.VIEWS discussionviews, \r\n" + //
                                        "ds.ARCHIVED discussionarchived, discat.NAME categoryname, discat.COLOR categorycolor, um.lower_username  discussioncreatorlowerusername,\r\n" + //
                                        "ds.RESOLVED_COMMENTS_ID resolvecomments, ds.SPACE_KEY discussionspaceKey \r\n" + //
                                        "FROM AO_0FD6DB_DISCUSSION ds \r\n" + //
                                        "INNER JOIN CONTENT cn   ON ds.PAGE_ID = cn.CONTENTID\r\n" + //
                                        "INNER JOIN user_mapping um ON um.user_key = cn.CREATOR\r\n" + //
                                        "RIGHT OUTER JOIN AO_0FD6DB_DISCUSSION_CATEGORY discat ON ds.CATEGORY_ID = discat.ID\r\n" + //
                                        "WHERE cn.TITLE LIKE :discussionLikeTitle  \r\n" + //
                                        ") discussioninfo\r\n" + //
                                        "ORDER BY discussioninfo.discussiontitle\r\n" + //
                                        "LIMIT  "+limit+"\r\noffset "+offset;
            }else if (SPGDbUtils.isOracleDatabase()) {
                // Oracle pages with OFFSET ... ROWS FETCH NEXT ... ROWS ONLY, which must come
                // after the ORDER BY.
                searchDiscussionQuery = "SELECT cn.TITLE discussiontitle, cn.CREATIONDATE discussioncreationdate, ds.PAGE_ID discussionpageid, ds.STATUS discussionstatus, ds.VIEWS discussionviews, \r\n" + //
                "ds.ARCHIVED discussionarchived, discat.NAME categoryname, discat.COLOR categorycolor, um.lower_username  discussioncreatorlowerusername,\r\n" + //
                "ds.RESOLVED_COMMENTS_ID resolvecomments, ds.SPACE_KEY discussionspaceKey \r\n" + //
                "FROM AO_0FD6DB_DISCUSSION ds \r\n" + //
                "INNER JOIN CONTENT cn   ON ds.PAGE_ID = cn.CONTENTID\r\n" + //
                "INNER JOIN user_mapping um ON um.user_key = cn.CREATOR\r\n" + //
                "FULL OUTER JOIN AO_0FD6DB_DISCUSSION_CATEGORY discat ON ds.CATEGORY_ID = discat.ID\r\n" + //
                "WHERE cn.TITLE LIKE :discussionLikeTitle \r\n" + //
                "ORDER BY cn.TITLE\r\n" + //
                "OFFSET " + offset + " ROWS \r\nFETCH NEXT " + limit + " ROWS ONLY";
            }

            else {
                // The default branch uses the same OFFSET/FETCH form; SQL Server accepts it only
                // together with an ORDER BY, which is present.
                searchDiscussionQuery = "SELECT cn.TITLE discussiontitle, cn.CREATIONDATE discussioncreationdate, ds.PAGE_ID discussionpageid, ds.STATUS discussionstatus, ds.VIEWS discussionviews, \r\n" + //
                                            "ds.ARCHIVED discussionarchived, discat.NAME categoryname, discat.COLOR categorycolor, um.lower_username  discussioncreatorlowerusername,\r\n" + //
                                            "ds.RESOLVED_COMMENTS_ID resolvecomments, ds.SPACE_KEY discussionspaceKey \r\n" + //
                                            "FROM AO_0FD6DB_DISCUSSION ds \r\n" + //
                                            "INNER JOIN CONTENT cn   ON ds.PAGE_ID = cn.CONTENTID\r\n" + //
                                            "INNER JOIN user_mapping um ON um.user_key = cn.CREATOR\r\n" + //
                                            "FULL OUTER JOIN AO_0FD6DB_DISCUSSION_CATEGORY discat ON ds.CATEGORY_ID = discat.ID\r\n" + //
                                            "WHERE cn.TITLE LIKE :discussionLikeTitle \r\n" + //
                                            "ORDER BY cn.TITLE\r\n" + //
                                            "OFFSET "+offset+" ROWS \r\nFETCH NEXT "+limit+" ROWS ONLY";
            }
            discussionDashboardMap = new HashMap<String, DiscussionDashboardElementInfos>();
            LOG.debug("QUERY is: "+ searchDiscussionQuery);

            Query query = entityManager.createNativeQuery(searchDiscussionQuery);
            // The fragment is bound as a parameter and wrapped in %, so it matches anywhere in the
            // title.
            query.setParameter("discussionLikeTitle","%"+discussionLikeTitle+"%");

            List<Object[]> searchDiscussionResultSet = query.getResultList();

            // Columns by position: 0 title, 1 creation time, 2 page id, 3 status, 4 views, 5
            // archived, 6 category name, 7 category colour, 8 creator lower-case user name, 9
            // resolved comment ids, 10 space key.
            for (Object[] oneLineResult : searchDiscussionResultSet){
                

                // The title is HTML-escaped before it is stored, so "Q&A" becomes "Q&amp;A" and
                // needs no further escaping when rendered.
                String discussionTitle = StringEscapeUtils.escapeHtml4((String)oneLineResult[0]);
                Timestamp discussionCreationTimestamp = (Timestamp) oneLineResult[1];
                Date discussionCreationDate = null;
                
                if (discussionCreationTimestamp != null) {

                    discussionCreationDate = new Date(discussionCreationTimestamp.getTime());

                }
               LOG.info("discussionCreationDate " +discussionCreationDate + oneLineResult[5])  ;
                Long discussionPageId = ConversionUtils.convertToLong(oneLineResult[2]);
                String discussionStatus = (String)oneLineResult[3];
                int discussionViews = ConversionUtils.convertToInteger(oneLineResult[4]);
                // Drivers return the archived column as a Boolean or as a number, so both "true"
                // and "1" count as archived; Boolean TRUE and a numeric 1 are true, while 0 and
                // false are false.
                boolean discussionArchived = Boolean.valueOf(oneLineResult[5].toString()) || "1".equals(oneLineResult[5].toString());
                String categoryName = (String)oneLineResult[6];
                String categoryColor = (String)oneLineResult[7];
                String discussionCreatorLowerUserName = (String)oneLineResult[8];
                String resolveComments = (String)oneLineResult[9];
                String discussionSpaceKey = (String)oneLineResult[10];

                // RESOLVED_COMMENTS_ID holds comma-separated comment ids, and only the last entry
                // is kept; "301, 305,412" gives "412". A last entry that is not all digits is
                // dropped.
                if(resolveComments != null && !resolveComments.isEmpty() ){
                    
                     String[] resolvedCommentArray = resolveComments.split(",");
                     String lastResolvedCommentId = resolvedCommentArray[resolvedCommentArray.length-1].trim();
                     if (lastResolvedCommentId.matches("\\d+")) {
                         lastresolvedComment.add(lastResolvedCommentId);
                     }


                }
                
                // Only the page's own columns are filled here; last comment, last resolved
                // comment, labels, body and comment count are added by the calls after the loop.
                DiscussionDashboardElementInfos discussionDashboardElementInfos = 
                new DiscussionDashboardElementInfos(discussionTitle,discussionCreationDate,discussionPageId,
                discussionStatus,discussionViews,discussionArchived,categoryName,categoryColor,
                discussionCreatorLowerUserName,discussionSpaceKey);
                // Keyed by the page id as a decimal string, the form the enrichment steps rebuild
                // from their own rows; a repeated page id replaces the earlier entry.
                discussionDashboardMap.put(""+discussionPageId,discussionDashboardElementInfos);
            }
            
        }catch(Exception e) {
            // The exception is swallowed, so the map may be null or hold only the rows read before
            // the failure.
            LOG.debug(SPGGeneralUtils.stackTraceToString(e));
        }

        // Fills the last comment date, id, author and body of every discussion, running its own
        // body query with type "lastComment".
        discussionDashboardMap = getDiscussionLastcommentInfos(discussionDashboardMap);
        discussionDashboardMap = getLastResolvedCommentInfos(discussionDashboardMap, lastresolvedComment);
        // Must follow getLastResolvedCommentInfos: getDiscussionCommentBody sets a
        // "lastChosenComment" body only where a last chosen comment object already exists.
        discussionDashboardMap = getDiscussionCommentBody(discussionDashboardMap, lastresolvedComment, "lastChosenComment");
        discussionDashboardMap = getDiscussionlabelsNames(discussionDashboardMap);
        discussionDashboardMap = getDiscussionBody(discussionDashboardMap);
        // Changes the entries in place, so its return value is not needed.
        getDiscussionCommentsCount(discussionDashboardMap);

        return discussionDashboardMap;

    }

    /**
     * Two-step lookup of each discussion's newest comment. Step one finds the newest comment
     * creation time per page and turns each (page, time) pair into an OR condition. Step two
     * fetches the comments matching those pairs to get their ids and authors, then their bodies
     * are loaded. A null or empty map is returned unchanged.
     */
    public Map<String, DiscussionDashboardElementInfos> getDiscussionLastcommentInfos(Map<String, DiscussionDashboardElementInfos> discussionDashboardMap) throws Exception {

            if(discussionDashboardMap !=null && !discussionDashboardMap.isEmpty()){

                // The map keys are page ids built from Long values, so they are joined into the IN
                // list as plain numbers.
                Set<String> discussionPageIdSet = discussionDashboardMap.keySet();
                Set<String> discussionLastCommentSet = new HashSet<>();
                String discussionLastCommentInfosQueryCondition = "";

                if (!discussionPageIdSet.isEmpty()) {

                    String searchDiscussionLastCommentDateQuery = "";
                    try{
                        EntityManager entityManager = entityManagerProvider.getEntityManager();
                        // Gives one row per page that has at least one COMMENT, holding its newest
                        // comment time; pages without comments return no row.
                        searchDiscussionLastCommentDateQuery = "SELECT MAX(cn.CREATIONDATE) lastcommentdate , cn.PAGEID discussionpageid \r\n" + //
                                                                    "FROM CONTENT cn \r\n" + //
                                                                    "WHERE cn.CONTENTTYPE ='COMMENT' AND cn.PAGEID IN ("+ String.join(",",discussionPageIdSet)+")\r\n" + //
                                                                    "GROUP BY cn.PAGEID";
                        Query query = entityManager.createNativeQuery(searchDiscussionLastCommentDateQuery);
                        List<Object[]> discussionLastCommentDateResult = query.getResultList();

                        // Each row holds [0] the newest creation time and [1] the page id.
                        for ( Object[] oneLineResult : discussionLastCommentDateResult){
                          
                            // The page id goes through Long and back to String so that a driver's
                            // numeric value, such as a BigDecimal 101, becomes the key "101" used
                            // in the map.
                            String discussionPageId = String.valueOf(ConversionUtils.convertToLong(oneLineResult[1]));
                            Timestamp lastCommentTimestamp = (Timestamp) oneLineResult[0];
                            Date lastCommentDate = null;
            
                            if (lastCommentTimestamp != null) {
            
                                lastCommentDate = new Date(lastCommentTimestamp.getTime());
                                // Conditions are joined with OR, giving (cn.PAGEID = 101 AND ...)
                                // OR (cn.PAGEID = 202 AND ...).
                                if(!discussionLastCommentInfosQueryCondition.isEmpty()){
                                discussionLastCommentInfosQueryCondition = discussionLastCommentInfosQueryCondition + " OR ";
                                }
                                // Oracle compares the time through TO_TIMESTAMP with a format that
                                // matches the text of Timestamp.toString (date, time and
                                // fractional seconds); the other databases compare against that
                                // text as a literal.
                                if(SPGDbUtils.isOracleDatabase()){
                                    discussionLastCommentInfosQueryCondition = discussionLastCommentInfosQueryCondition +
                                    "(cn.PAGEID = " + discussionPageId + " AND ( cn.CREATIONDATE = TO_TIMESTAMP('"+lastCommentTimestamp+"', 'YYYY-MM-DD HH24:MI:SS.FF')))";
                                }else{
                                    discussionLastCommentInfosQueryCondition = discussionLastCommentInfosQueryCondition +
                                    "(cn.PAGEID = "+ discussionPageId +" AND cn.CREATIONDATE = '" + lastCommentTimestamp + "')";
                                }
                                
            
                            }
                            // Every page with a comment row gets a comment object holding only the
                            // date, even when the time is null and no condition was added for it.
                            DiscussionDashboardElementInfos discussionDashboardElementInfos = discussionDashboardMap.get(discussionPageId);
                            if(discussionDashboardElementInfos!=null){
                                CommentDashboardElementInfos lastCommentInfos = new CommentDashboardElementInfos(lastCommentDate);
                                discussionDashboardElementInfos.setLastDiscussionComment(lastCommentInfos);
                            }
                        }
                    }catch(Exception e) {
                        LOG.debug(SPGGeneralUtils.stackTraceToString(e));
                    }

            }

                // The second query runs only if at least one page produced a (page, time)
                // condition.
                if (!discussionLastCommentInfosQueryCondition.isEmpty()) {

                    String searchDiscussionLastCommentInfosQuery = "";
                    try{
                        EntityManager entityManager = entityManagerProvider.getEntityManager();
                        // Selects comments exactly matching a page and its newest time, with the
                        // author's lower-case name from user_mapping.
                        searchDiscussionLastCommentInfosQuery = "SELECT cn.CONTENTID discussionlastcommentid, cn.CREATIONDATE discussionlastcommentdate, \r\n" + //
                                                                "um.lower_username discussionlastcommentcreatorlowerusername, cn.PAGEID discussionpageid \r\n" + //
                                                                "FROM CONTENT cn\r\n" + //
                                                                "INNER JOIN user_mapping um ON um.user_key = cn.CREATOR \r\n" + //
                                                                "WHERE ( " + discussionLastCommentInfosQueryCondition + " )";

                        Query query = entityManager.createNativeQuery(searchDiscussionLastCommentInfosQuery);
                        List<Object[]> discussionLastCommentInfosResult = query.getResultList();

                        // Rows hold [0] comment id, [1] time, [2] author, [3] page id. If two
                        // comments share a page's newest time, both match; the later row
                        // overwrites id and author, and both ids go into discussionLastCommentSet.
                        for(Object[] oneLineResult : discussionLastCommentInfosResult){

                            Long discussionLastCommentId = ConversionUtils.convertToLong(oneLineResult[0]);
                            String discussionLastCommentCreatorLowerUserName = (String)oneLineResult[2];
                            String discussionPageId = String.valueOf(ConversionUtils.convertToLong(oneLineResult[3]));
                            DiscussionDashboardElementInfos discussionDashboardElementInfos = discussionDashboardMap.get(discussionPageId);
                            // Only pages that received a comment object in step one are updated.
                            if(discussionDashboardElementInfos !=null && discussionDashboardElementInfos.getLastDiscussionComment()!=null){
                                CommentDashboardElementInfos lastDiscussionComment = discussionDashboardElementInfos.getLastDiscussionComment();
                                lastDiscussionComment.setCommentCreatorLowerUserName(discussionLastCommentCreatorLowerUserName);
                                lastDiscussionComment.setCommentId(discussionLastCommentId);
                                discussionLastCommentSet.add(""+discussionLastCommentId);
                                
                            }
                        }
                    }catch(Exception e) {
                        LOG.debug(SPGGeneralUtils.stackTraceToString(e));
                    }


                }

                // Loads the bodies of the comments found, and the type "lastComment" routes each
                // body to the last comment slot.
                if(!discussionLastCommentSet.isEmpty()){
                    discussionDashboardMap = getDiscussionCommentBody(discussionDashboardMap, discussionLastCommentSet , "lastComment");
                }

            }

        return discussionDashboardMap;

    }


    /**
     * Looks up each comment id in lastresolvedComment and sets, on the discussion owning that
     * comment, a last chosen comment with id, date and author. Nothing is queried when the map or
     * the set is null or empty.
     */
    public Map<String, DiscussionDashboardElementInfos> getLastResolvedCommentInfos(Map<String, DiscussionDashboardElementInfos> discussionDashboardMap, Set<String> lastresolvedComment) throws Exception {

        if(discussionDashboardMap !=null && !discussionDashboardMap.isEmpty()  && lastresolvedComment !=null && !lastresolvedComment.isEmpty()) {

            String searchLastResolvedCommentInfosQuery = "";
            try{
                EntityManager entityManager = entityManagerProvider.getEntityManager();
                // joinNumericIds keeps only all-digit ids, and cn.PAGEID of each comment is the
                // discussion page used as the map key.
                searchLastResolvedCommentInfosQuery = "SELECT cn.CONTENTID lastchosencommentid , cn.CREATIONDATE lastchosencommentdate, cn.PAGEID discussionpageid, \r\n" + //
                "um.lower_username lastchosencommentcreatorlowerusername\r\n" + //
                "FROM CONTENT cn\r\n" + //
                "INNER JOIN user_mapping um ON um.user_key = cn.CREATOR\r\n" + //
                "WHERE cn.CONTENTID IN ("+joinNumericIds(lastresolvedComment)+")";
                Query query = entityManager.createNativeQuery(searchLastResolvedCommentInfosQuery);
                List<Object[]> discussionLastResolvedCommentInfosResult = query.getResultList();

                for(Object[] oneLineResult : discussionLastResolvedCommentInfosResult){

                    // Converted through Long so the key matches the page id strings of the map.
                    String discussionPageId = String.valueOf(ConversionUtils.convertToLong(oneLineResult[2]));

                    Timestamp lastChosenCommentTimestamp = (Timestamp) oneLineResult[1];
                    Date lastChosenCommentDate = null;
    
                    if (lastChosenCommentTimestamp != null) {

                        lastChosenCommentDate = new Date(lastChosenCommentTimestamp.getTime());

                    }

                    Long lastChosenCommentId = ConversionUtils.convertToLong(oneLineResult[0]);
                    String lastChosenCommentCreatorLowerUserName = (String)oneLineResult[3];

                    DiscussionDashboardElementInfos discussionDashboardElementInfos = discussionDashboardMap.get(discussionPageId);

                    // A comment whose page is not on the current dashboard page is ignored.
                    if(discussionDashboardElementInfos!=null){

                        CommentDashboardElementInfos lastChosenDiscussionComment = 
                        new CommentDashboardElementInfos(lastChosenCommentId, lastChosenCommentDate, lastChosenCommentCreatorLowerUserName);
                        discussionDashboardElementInfos.setLastChosenDiscussionComment(lastChosenDiscussionComment);
                    }

                }
            }catch(Exception e) {
                LOG.debug(SPGGeneralUtils.stackTraceToString(e));
            }



        }

        return discussionDashboardMap;
    }
    /**
     * Reads the stored body of each discussion page from BODYCONTENT, where CONTENTID equals the
     * page id key, and sets it as the discussion body; a failure leaves the bodies unset.
     */
    public Map<String, DiscussionDashboardElementInfos> getDiscussionBody(Map<String, DiscussionDashboardElementInfos> discussionDashboardMap) throws Exception {


        if(discussionDashboardMap !=null && !discussionDashboardMap.isEmpty()) {


            // The key set is used directly as the IN list, since every key is a decimal page id.
            Set<String> contentIds = discussionDashboardMap.keySet();
            String discussionContentBodyQuery = "";
            try{
                EntityManager entityManager = entityManagerProvider.getEntityManager();
                // On SQL Server the body is CAST to VARCHAR(max) so it comes back as a string
                // instead of a large-object value.
                if(SPGDbUtils.isSQLServerDatabase()){

                    discussionContentBodyQuery = "SELECT  CAST(bdcnt.BODY AS VARCHAR(max)) discussionbody, bdcnt.CONTENTID discussionpageid\r\n" + //
                    "FROM BODYCONTENT bdcnt\r\n" + //
                    "WHERE bdcnt.CONTENTID IN ("+String.join(",",contentIds)+")";

                }else{

                    discussionContentBodyQuery = "SELECT bdcnt.BODY discussionbody, bdcnt.CONTENTID discussionpageid\r\n" + //
                    "FROM BODYCONTENT bdcnt\r\n" + //
                    "WHERE bdcnt.CONTENTID IN ("+String.join(",",contentIds)+")";
                }
                 Query query = entityManager.createNativeQuery(discussionContentBodyQuery);
                  List<Object[]> discussionContentBodyResult = query.getResultList();
                for(Object[] oneLineResult : discussionContentBodyResult){
                String discussionPageId = String.valueOf(ConversionUtils.convertToLong(oneLineResult[1]));
                String discussionBody = "";

                    // Oracle returns the body as a Clob, read into a char buffer sized from
                    // Clob.length(); other databases return a value whose toString is the body
                    // text.
                    if (SPGDbUtils.isOracleDatabase()){

                    Clob clobObject = (Clob) oneLineResult[0];
                    char[] buffer = new char[(int) clobObject.length()];
                    Reader reader = clobObject.getCharacterStream();
                    reader.read(buffer);
                    discussionBody =  new String(buffer);

                    }else{
                    discussionBody = oneLineResult[0].toString();
                }

                DiscussionDashboardElementInfos discussionDashboardElementInfos = discussionDashboardMap.get(discussionPageId);
                if (discussionDashboardElementInfos != null){
                    discussionDashboardElementInfos.setDiscussionBody(discussionBody);
                }

                }
            }catch(Exception e) {
                LOG.debug(SPGGeneralUtils.stackTraceToString(e));
            }
           
        }


        return discussionDashboardMap;
    }


    /**
     * Loads the bodies of the comments in contentIds and stores each one on the discussion owning
     * the comment. commentType picks the slot: "lastComment" or "lastChosenComment"; any other
     * value fills nothing.
     */
    public Map<String, DiscussionDashboardElementInfos> getDiscussionCommentBody(Map<String, DiscussionDashboardElementInfos> discussionDashboardMap, 
    Set<String> contentIds,  String commentType) throws Exception {

        // Nothing is queried when either collection is null or empty, and the map is returned as
        // it was passed in.
        if (discussionDashboardMap !=null && !discussionDashboardMap.isEmpty() && contentIds !=null && !contentIds.isEmpty() ) {

            String discussionCommentBodyQuery = "";
            try{
                EntityManager entityManager = entityManagerProvider.getEntityManager();
                // SQL Server needs the CAST so the body arrives as text; the join with CONTENT
                // supplies each comment's PAGEID, which is the map key.
                if(SPGDbUtils.isSQLServerDatabase()){

                discussionCommentBodyQuery = "SELECT CAST(bdcnt.BODY AS VARCHAR(max)) commentbody, cn.PAGEID  discussionpageid\r\n" + //
                                                                "FROM BODYCONTENT bdcnt\r\n" + //
                                                                "INNER JOIN CONTENT cn ON cn.CONTENTID = bdcnt.CONTENTID\r\n" + //
                                                                "WHERE bdcnt.CONTENTID IN ("+joinNumericIds(contentIds)+")";


                }else {

                    discussionCommentBodyQuery = "SELECT bdcnt.BODY commentbody, cn.PAGEID  discussionpageid\r\n" + //
                    "FROM BODYCONTENT bdcnt\r\n" + //
                    "INNER JOIN CONTENT cn ON cn.CONTENTID = bdcnt.CONTENTID\r\n" + //
                    "WHERE bdcnt.CONTENTID IN ("+joinNumericIds(contentIds)+")";
                
                }

                Query query = entityManager.createNativeQuery(discussionCommentBodyQuery);
                List<Object[]> discussionCommentBodyResult = query.getResultList();

                for(Object[] oneLineResult : discussionCommentBodyResult){
                    String discussionPageId = String.valueOf(ConversionUtils.convertToLong(oneLineResult[1]));
                    // A Clob is read whole with getSubString, whose start position is 1-based; any
                    // other value is cast to String.
                    String discussionCommentBody = oneLineResult[0] instanceof Clob ? ((Clob) oneLineResult[0]).getSubString(1, (int) ((Clob) oneLineResult[0]).length()) : (String)oneLineResult[0];
                    DiscussionDashboardElementInfos discussionDashboardElementInfos = discussionDashboardMap.get(discussionPageId);
                    // A body goes only into a slot that already exists, so a comment whose object
                    // was not created earlier is skipped.
                    if(discussionDashboardElementInfos!=null && commentType!=null){

                        if("lastComment".equals(commentType) && discussionDashboardElementInfos.getLastDiscussionComment()!=null){
                            discussionDashboardElementInfos.getLastDiscussionComment().setCommentBody(discussionCommentBody);
                        }else if("lastChosenComment".equals(commentType)&& discussionDashboardElementInfos.getLastChosenDiscussionComment()!=null){
                            discussionDashboardElementInfos.getLastChosenDiscussionComment().setCommentBody(discussionCommentBody);
                        }

                    }

                }

            } catch(Exception e) {
                LOG.debug(SPGGeneralUtils.stackTraceToString(e));
            }

            
        }

        return discussionDashboardMap;

    }

    /**
     * Adds every distinct label name of each discussion page to that entry's label collection;
     * GROUP BY keeps a single row per page and label.
     */
    public Map<String, DiscussionDashboardElementInfos> getDiscussionlabelsNames(Map<String, DiscussionDashboardElementInfos> discussionDashboardMap) throws Exception {

        if (discussionDashboardMap !=null && !discussionDashboardMap.isEmpty()) {

            Set<String> dicussionPageIDsSet = discussionDashboardMap.keySet();
            ResultSet discussionLabelsNamesResultSet = null;
            String discussionLabelsNamesQuery = "";
            try{
                EntityManager entityManager = entityManagerProvider.getEntityManager();
                // The IN list comes straight from the map keys, which are decimal page ids.
                discussionLabelsNamesQuery = "SELECT lab.NAME labelname, cnlab.CONTENTID discussionpageid\r\n" + //
                                                "FROM LABEL lab \r\n" + //
                                                "INNER JOIN CONTENT_LABEL cnlab ON cnlab.LABELID = lab.LABELID\r\n" + //
                                                "WHERE cnlab.CONTENTID IN ("+String.join(",",dicussionPageIDsSet)+")\r\n" + //
                                                "GROUP BY cnlab.CONTENTID, lab.NAME";
                Query query = entityManager.createNativeQuery(discussionLabelsNamesQuery);
                List<Object[]> discussionLabelsNamesResult = query.getResultList();
                for(Object[] oneLineResult : discussionLabelsNamesResult){
                    String discussionPageId = String.valueOf(ConversionUtils.convertToLong(oneLineResult[1]));
                    String discussionLabelsName = (String)oneLineResult[0];
                    DiscussionDashboardElementInfos discussionDashboardElementInfos = discussionDashboardMap.get(discussionPageId);
                    if(discussionDashboardElementInfos!=null){
                        // Adds to the collection returned by the entry, which must already exist.
                        discussionDashboardElementInfos.getDiscussionLabelsNames().add(discussionLabelsName);
                    }
                }
            }catch(Exception e) {
                LOG.debug(SPGGeneralUtils.stackTraceToString(e));
            }

           

        }

        return discussionDashboardMap;

    }

    /**
     * Builds a map from lower-case user name to User for each discussion creator and each last or
     * last chosen comment author. It fills the name and display name first, then the profile
     * picture. It is not part of the getDiscussionsbyDiscussionTitle chain, so it must run after
     * the map has been enriched for comment authors to be included.
     */
    public Map<String, User> getDiscussionUsersProfilPicInfos(Map<String, DiscussionDashboardElementInfos> discussionDashboardMap) throws Exception {

        Map<String, User> usersMap = new HashMap<String, User>();

        if (discussionDashboardMap !=null && !discussionDashboardMap.isEmpty()){

            Set<String> lowerUserNamesSet = new HashSet<>();
            // A HashSet collects each name once, however many discussions or comments that user
            // wrote.
            discussionDashboardMap.forEach((pageId,discussionDashboardElementInfos) ->{
                lowerUserNamesSet.add(discussionDashboardElementInfos.getDiscussionCreatorLowerUserName());
                if(discussionDashboardElementInfos.getLastDiscussionComment()!=null){
                    lowerUserNamesSet.add(discussionDashboardElementInfos.getLastDiscussionComment().getCommentCreatorLowerUserName());
                }
                if(discussionDashboardElementInfos.getLastChosenDiscussionComment()!=null){
                    lowerUserNamesSet.add(discussionDashboardElementInfos.getLastChosenDiscussionComment().getCommentCreatorLowerUserName());
                }
            });



            String discussionUserPicInfosQuery = "";
            EntityManager entityManager = entityManagerProvider.getEntityManager();
            try{
                
                // Joins user_mapping with cwd_user by lower-case name; GROUP BY collapses rows
                // that repeat the same name, user name and display name.
                discussionUserPicInfosQuery = "SELECT um.lower_username discussionlowerusername, um.username discussionusername ,cuser.display_name discussionuserfullname\r\n" + //
                                                "FROM user_mapping um\r\n" + //
                                                "INNER JOIN cwd_user cuser ON cuser.lower_user_name = um.lower_username\r\n" + //
                                                "WHERE um.lower_username IN (:lowerUserNames)\r\n" + //
                                                "GROUP BY um.lower_username, um.username, cuser.display_name";
            
                Query query = entityManager.createNativeQuery(discussionUserPicInfosQuery);
                // The set is bound as a collection parameter, which the JPA provider expands into
                // the IN list.
                query.setParameter("lowerUserNames", lowerUserNamesSet);
                List<Object[]> discussionUserPicInfosResult = query.getResultList();
                for(Object[] oneLineResult : discussionUserPicInfosResult){
                    String lowerUserName= (String)oneLineResult[0];
                    String userName = (String)oneLineResult[1];
                    String userDisplayName =(String) oneLineResult[2];
                    User user = new User();
                    user.setCompleteName(userDisplayName);
                    user.setName(userName);
                    usersMap.put(lowerUserName, user);
                }
            }catch(Exception e) {
                LOG.debug(SPGGeneralUtils.stackTraceToString(e));
            }

            
            ResultSet discussionUserPicPageIdResultSet = null;
            String discussionUserPicPageIdQuery = "";
            // The picture lookup has its own try, so its failure leaves the users with names but
            // no picture, while a failure of the first query leaves the map empty.
            try{
            // MySQL again builds the full outer join from a UNION of LEFT and RIGHT joins. Because
            // the WHERE requires both a user-avatar title and a listed user name, only rows with
            // both sides present remain.
            if(SPGDbUtils.isMYSQLDatabase()) {

              discussionUserPicPageIdQuery = "SELECT um.lower_username discussionlowerusername, cn.CONTENTID picid, cn.PAGEID picpageid\r\n" + //
                                    "FROM user_mapping um\r\n" + //
                                    "LEFT OUTER JOIN CONTENT cn ON um.user_key = cn.CREATOR\r\n" + //
                                    "where cn.title = 'user-avatar' AND um.lower_username IN (:lowerUserNames)\r\n" + //
                                    "group by discussionlowerusername, picpageid, picid\r\n" + //
                                    "UNION\r\n" + //
                                    "SELECT um.lower_username discussionlowerusername, cn.CONTENTID picid, cn.PAGEID picpageid\r\n" + //
                                    "FROM user_mapping um\r\n" + //
                                    "RIGHT outer join CONTENT cn ON um.user_key = cn.CREATOR\r\n" + //
                                    "where cn.title = 'user-avatar' AND um.lower_username IN (:lowerUserNames)\r\n" + //
                                    "group by discussionlowerusername, picpageid, picid";

            }else {

                 // Same lookup for the other databases with a real FULL OUTER JOIN and the same
                 // WHERE, so again only rows matching both sides remain.
                 discussionUserPicPageIdQuery = "SELECT um.lower_username discussionlowerusername, cn.CONTENTID picid, cn.PAGEID picpageid\r\n" + //
                                               "FROM user_mapping um\r\n" + //
                                               "FULL outer join CONTENT cn ON um.user_key = cn.CREATOR\r\n" + //
                                               "where cn.TITLE = 'user-avatar' AND um.lower_username IN (:lowerUserNames)\r\n" + //
                                               "group by um.lower_username, cn.PAGEID, cn.CONTENTID";              

            }

            Query query = entityManager.createNativeQuery(discussionUserPicPageIdQuery);
            query.setParameter("lowerUserNames", lowerUserNamesSet);
            List<Object[]> discussionUserPicPageIdResult = query.getResultList();
            for(Object[] oneLineResult : discussionUserPicPageIdResult){
                String lowerUserName= (String)oneLineResult[0];
                // Column [2] is the PAGEID of the user-avatar content, and that id is what
                // prepareProfilePicture receives.
                Long picPageId = ConversionUtils.convertToLong(oneLineResult[2]);
                User user = usersMap.get(lowerUserName);
             
                // Names missing from usersMap are skipped; a user with several avatar rows gets
                // one prepareProfilePicture call per row, in row order.
                if(user!=null){
                    user.prepareProfilePicture(""+ picPageId);
                }
            }

        }catch(Exception e) {
            LOG.debug(SPGGeneralUtils.stackTraceToString(e));
        }

        }

        return usersMap;

    }

   /**
    * Counts the COMMENT rows of each discussion page and stores the number on the entry. Pages
    * without comments return no row, so their count is not changed here.
    */
   public Map<String, DiscussionDashboardElementInfos> getDiscussionCommentsCount(Map<String, DiscussionDashboardElementInfos> discussionDashboardMap) throws Exception {

    if(discussionDashboardMap !=null && !discussionDashboardMap.isEmpty()) {

        Set<String> dicussionPageIDsSet = discussionDashboardMap.keySet();
    String discussionCommentCountQuery = "";
    try{
        EntityManager entityManager = entityManagerProvider.getEntityManager();
        // COUNT(cn.CONTENTID) grouped by PAGEID gives one row per commented page; the IN list is
        // the map's numeric keys.
        discussionCommentCountQuery = "SELECT cn.PAGEID discussionpageid, COUNT(cn.CONTENTID) discussioncommentcount\r\n" + //
                                        "from CONTENT cn \r\n" + //
                                        "where cn.CONTENTTYPE = 'COMMENT' and cn.PAGEID in ("+String.join(",",dicussionPageIDsSet)+")\r\n" + //
                                        "group by cn.PAGEID";

        Query query = entityManager.createNativeQuery(discussionCommentCountQuery);
        List<Object[]> discussionCommentCountResult = query.getResultList();
        for(Object[] oneLineResult : discussionCommentCountResult){
            String discussionPageId = String.valueOf(ConversionUtils.convertToLong(oneLineResult[0]));
            int discussionCommentCount = ConversionUtils.convertToInteger(oneLineResult[1]);

            DiscussionDashboardElementInfos discussionDashboardElementInfos = discussionDashboardMap.get(discussionPageId);
         
            // Rows for pages outside the map are ignored.
            if(discussionDashboardElementInfos!=null){
                discussionDashboardElementInfos.setDiscussionCommentCount(discussionCommentCount);
            }
        }

    }catch(Exception e) {
        LOG.debug(SPGGeneralUtils.stackTraceToString(e));
    }
   
    }

        return discussionDashboardMap;
    }

    /**
     * Turns a set of ids into a comma-separated list holding only trimmed, all-digit values, so {"
     * 12 ", "abc", null, "7"} gives "12,7" in the set's iteration order.
     */
    private static String joinNumericIds(Set<String> ids) {
        List<String> numericIds = new ArrayList<>();
        for (String id : ids) {
            String trimmedId = id == null ? "" : id.trim();
            // A null id is first turned into an empty string, which fails the digit match and is
            // skipped.
            if (trimmedId.matches("\\d+")) {
                numericIds.add(trimmedId);
            }
        }
        // If nothing qualifies, the result is an empty string.
        return String.join(",", numericIds);
    }

    /**
     * Returns the text between the first <long> and </long> tags of the stored setting value, or
     * an empty string when there is no such pair.
     */
    public static String getDiscussionIndexPageId(String bruteText) {
        String stringPageId = "";
        // The reluctant .*? stops at the first closing tag, so "<long>7</long><long>9</long>"
        // gives "7" rather than everything up to the last tag.
        String regx="<long>(.*?)</long>";
        Pattern r = Pattern.compile(regx);
        Matcher m = r.matcher(bruteText);
        // find() searches anywhere in the text, so surrounding markup around the long element does
        // not prevent a match.
        if(m.find( ) && m.group(1) != null) {
                stringPageId = m.group(1);
        }
         return stringPageId;
    }

}
