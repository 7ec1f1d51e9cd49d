package fr.lanrotec.confluence.plugins.api.database.config;

import fr.lanrotec.confluence.plugins.api.util.SPGGeneralUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Reads the per-application query XML into a map keyed by query name. The file is loaded lazily on
 * the first lookup and the map is reused after that.
 */
public abstract class SpgDbQueryConfigReader
{

    /**
     * the plugin name
     */
    protected String appName;

    /**
     * the database type
     */
    protected String databaseType;
    
    /**
     * name of xml tag that contain the list of properties
     */
    protected String propertiesTagName;
    
    /**
     * name of xml tag that contain the details of one property
     */
    protected String propertyTagName;
    
    /**
     * the map that will hold all the query configuration
     */
    protected Map<String, SpgDbQueryConfig> queryConfigStore;
    
    /**
     * 
     * all the set methods belong to the query configuration class 
     * !! please take into consideration that we do not include in 
     * queryConfigSetMethods, the setColumns and setParameters !!
     */
    protected Map<String, Method> queryConfigSetMethods;
    
    /**
     * the class that extend the {@link SpgDbQueryConfig} class
     * and has all the application db requests and the concerned methods 
     */
    protected Class<? extends SpgDbQueryConfig> appDbQueryConfigClass;

    private static final Logger LOG = LoggerFactory.getLogger(SpgDbQueryConfigReader.class);

    /**
     * default constructor
     * 
     * @param appName the plugin name
     * @param databaseType the db type
     * @param propertiesTagName the parent tag of properties
     * @param propertyTagName the base tag of property
     * @param appDbQueryConfigClass the base class fo all query configs 
     */
    public SpgDbQueryConfigReader(String appName, String databaseType, String propertiesTagName, String propertyTagName, Class<? extends SpgDbQueryConfig> appDbQueryConfigClass) {
      this.appName = appName;
      this.databaseType = databaseType;
      this.propertiesTagName = propertiesTagName;
      this.propertyTagName = propertyTagName;
      this.appDbQueryConfigClass = appDbQueryConfigClass;
    }
    
    /**
     * 
     * Get the query request from config file based on the request
     * name provided as argument. We assume the request name must 
     * unique
     * 
     * @param name the name of the request
     * @return the queryConfig based on the request name, or null if the config could not be loaded
     */
    public synchronized SpgDbQueryConfig getQueryConfig(final String name) {
        //the query config fils may never been open before thus the class will be empty 
        //then we need to load the query config file
        if (queryConfigStore == null) {
            loadQueryConfig();
        }
        // The store stays null when the file is missing, unreadable or has no properties tag.
        // Every later lookup then retries the load and returns null.
        if (queryConfigStore == null) {
            return null;
        }
        return queryConfigStore.get(name);
    }
    

    /**
     * load the config from the config file whose name is built
     * from the plugin name and the database type
     */
    private void loadQueryConfig() {
        //the file name will be built based on the db type 
        try {
            // Example: appName "wiki" and databaseType "postgres" give
            // "config/wikiQueryConfig_postgres.xml". The subclass's class loader is used, so the
            // file is looked up where that subclass comes from. A missing resource yields a null
            // stream, which fails in loadXML and ends in the catch below.
            InputStream is = appDbQueryConfigClass.getClassLoader().getResourceAsStream("config/" + this.appName + "QueryConfig_" + this.databaseType + ".xml");
            loadXML(is);
        } catch (Exception e) {
            // Every load failure is logged at debug level only; callers just see a null config.
            LOG.debug(SPGGeneralUtils.stackTraceToString(e));
        }
    }
      
    
    /**
     * Load the query config xml.
     * 
     * @param is
     *            InputStream of config file to be read as {@link java.io.InputStream}
     * @throws Exception if the config cannot be read or applied
     */
    private void loadXML(InputStream is) throws Exception {
      try (InputStreamReader reader = new InputStreamReader(is)) {
          Element xmlRoot = ReaderUtils.loadConfig(reader);
          //get the parent tag
          Element propertiesElement = ReaderUtils.getChildElement(xmlRoot, this.propertiesTagName);
          if (propertiesElement != null) {
              // get list of properties
              List<Element> propertyElementList = ReaderUtils.getAllChildElement(propertiesElement, this.propertyTagName);
              // The map is created before any entry is parsed. A failure part-way leaves a partly
              // filled, non-null store that is never reloaded.
              queryConfigStore = new HashMap<>();
              
              //prepare the setMethods of queryConfig Object
              if (queryConfigSetMethods == null) {
                  // The setter map is built once per reader and reused for every entry.
                  perapreSetMethodsMap();
              }
              if (propertyElementList != null) {
                  for (Element propertyElement : propertyElementList) {
                        //create a new instance of the specified class 
                        Object queryConfigIInstance = SpgDbQueryConfig.makeNew(appDbQueryConfigClass);
                        //load the value from config file into the object' properties
                        //get all properties names 
                        Set<String> queryConfigTagNames = queryConfigSetMethods.keySet();
                        for (String tagName : queryConfigTagNames) {
                             // Only boxed Integer setters get parsed text. An absent or empty tag
                             // leaves the field untouched, and non-numeric text throws and aborts
                             // the whole load. Every other setter, including a primitive int one,
                             // is passed the raw text, so such fields must be String or Integer.
                             if (queryConfigSetMethods.get(tagName).getParameterTypes()[0].equals(Integer.class)) {
                                 final String tagText = ReaderUtils.getChildText(propertyElement, tagName);
                                 if (tagText != null && !"".equals(tagText)) {
                                     queryConfigSetMethods.get(tagName).invoke(queryConfigIInstance, Integer.valueOf(tagText));
                                 }
                             } else {
                                 queryConfigSetMethods.get(tagName).invoke(queryConfigIInstance, ReaderUtils.getChildText(propertyElement, tagName));
                             }
                        }
                        //then we get the columns and parameters
                        //parse the statements
                        Element columnsElement =  ReaderUtils.getChildElement(propertyElement, "columns");
                        // load columns
                        if (columnsElement != null) {
                            List<Element> columnElementList = ReaderUtils.getAllChildElement(columnsElement, "column");
                            List<ItemConfig> columns = new ArrayList<>();
                            for (Element columnElement : columnElementList) {
                                columns.add(new ItemConfig(ReaderUtils.getAttribute(columnElement, "name", true), ReaderUtils.getAttribute(columnElement, "type", true)));
                            }
                            //add the columns to the query config
                            Method setColumnsMethod = appDbQueryConfigClass.getMethod("setColumns", List.class);
                            setColumnsMethod.invoke(queryConfigIInstance, columns);
                        }
                        //then we parse the params
                        Element parametersElement = ReaderUtils.getChildElement(propertyElement, "parameters");
                        // load parameters
                        if (parametersElement != null) {
                            List<Element> parameterElementList = ReaderUtils.getAllChildElement(parametersElement, "parameter");
                            List<ItemConfig> parameters = new ArrayList<>();
                            for (Element parameterElement : parameterElementList) {
                                parameters.add(new ItemConfig(ReaderUtils.getAttribute(parameterElement, "name", true), ReaderUtils.getAttribute(parameterElement, "type", true)));
                            }
                            //add the parameters to the query config
                            Method setParametersMethod = appDbQueryConfigClass.getMethod("setParameters", List.class);
                            if (setParametersMethod != null) {
                                setParametersMethod.invoke(queryConfigIInstance, parameters);
                            }
                        }
                        
                        //push the object to map by using its name attribute
                        Method getNameMethod = appDbQueryConfigClass.getMethod("getName");
                        if (getNameMethod != null) {
                            // Entries are keyed by their name tag. A later entry with the same
                            // name overwrites an earlier one.
                            queryConfigStore.put((String) getNameMethod.invoke(queryConfigIInstance), (SpgDbQueryConfig) queryConfigIInstance);
                        }
                    }                    
              }    
          }
        } catch (FileNotFoundException e) {
            LOG.debug(SPGGeneralUtils.stackTraceToString(e));
            // Only I/O failures are wrapped here. Reflection and number-parsing failures propagate
            // unchanged, and all of them end in the catch of loadQueryConfig.
            throw new Exception(e);
        } catch (IOException e) {
            LOG.debug(SPGGeneralUtils.stackTraceToString(e));
            throw new Exception(e);
        }
    }
    
    /**
     * 
     * prepare all the set methods of the query config class and of its parent class
     */
    private void perapreSetMethodsMap() {
        // Only the subclass and its direct superclass are scanned. The subclass must extend
        // SpgDbQueryConfig directly, or name and query get no setter and are never filled.
        queryConfigSetMethods = new HashMap<>();
        //get all the properties of the extending class
        //and of the parent class {@link SpgDbQueryConfig} 
        List<Field> allFields = new ArrayList<>();
        Field[] classFields = appDbQueryConfigClass.getDeclaredFields();
        Field[] parentFields = appDbQueryConfigClass.getSuperclass().getDeclaredFields();
        
        if (classFields != null && classFields.length > 0) {
            allFields.addAll(Arrays.asList(classFields));
        }
        allFields.addAll(Arrays.asList(parentFields));
        //define the set method following a specific pattern 
        //first letter of attribute name must be uppercase, prefix it with text set
        for (Field attribute: allFields) {
            String fieldName = attribute.getName();
            //we filter the attributes that we do not need
            //we do not need to set the list columns and parameters now see below)
            //we take it in consideration in the loadXML
            //also we do not need serialVersionUID attribute 
            if ("columns".equals(fieldName) || "parameters".equals(fieldName) || "serialVersionUID".equals(fieldName)) {
                continue;
            }
            // Example: field "rowNumber" maps to "setRowNumber". Map keys are field names, so XML
            // tag names must equal field names exactly.
            String methodName = "set" + fieldName.substring(0,1).toUpperCase() + fieldName.substring(1);
            try {
                // The setter must be public and take exactly the field's type. Otherwise the field
                // is skipped and only a debug line is logged.
                Method setTagNameMethod = appDbQueryConfigClass.getMethod(methodName, attribute.getType());
                if (setTagNameMethod != null) {
                    queryConfigSetMethods.put(fieldName, setTagNameMethod);
                }
            } catch (NoSuchMethodException | SecurityException e) {
                LOG.debug(SPGGeneralUtils.stackTraceToString(e));
            } 
        }

    }
    
}
