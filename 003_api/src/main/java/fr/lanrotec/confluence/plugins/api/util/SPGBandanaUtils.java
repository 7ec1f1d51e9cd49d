package fr.lanrotec.confluence.plugins.api.util;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** To get info from bandana in all accessible SPGSpaces for the current user 
 * 
 *
 */
public class SPGBandanaUtils {
	/**
	 * Both methods read Bandana values only from spaces the current user may view.
	 */
	private static final Logger log =LoggerFactory.getLogger(SPGBandanaUtils.class

	);

	/** get elements as HashMap by a field from Spaces accessible by current user
	 * @param dataKey of field to retrieve with allowedSPGSpaces.getValue(new ConfluenceBandanaContext(space.getKey()),"keytoretreve");
	 * @return hashMap of data
	 */
	@SuppressWarnings("unchecked")
	public static Map getMapFromAllowedSpaces(String dataKey) {
		PermissionManager permissionManager = (PermissionManager) ContainerManager
				.getComponent("permissionManager");
		SpaceManager spaceManager = (SpaceManager) ContainerManager
				.getComponent("spaceManager");
		BandanaManager bandanaManager = (BandanaManager) ContainerManager
				.getComponent("bandanaManager");
		// Only spaces with VIEW permission for the current thread's user are read.
		List<Space> allowedSPGSpaces = permissionManager.getPermittedEntities(
				AuthenticatedUserThreadLocal.get(), Permission.VIEW,
				spaceManager.getAllSpaces());
		// Stays null, not empty, when no permitted space holds a value under dataKey.
		Map elements = null;
		for (Space space : allowedSPGSpaces) {
			// The stored value must be a Map; anything else throws ClassCastException.
			Map data = (Map) bandanaManager.getValue(
					new ConfluenceBandanaContext(space.getKey()), dataKey);
			if (data != null) {
				// The first map found is copied, so stored values are never modified. Later spaces
				// overwrite equal keys. Example: {x:1} then {x:2, y:3} gives {x:2, y:3}, so the
				// result depends on space order.
				if (elements == null)
					elements = new HashMap(data);
				else
					elements.putAll(data);
			}
		}
		return elements;
	}

	/** get elements as list from spaces accessible by current user
	 * @param dataKey of field to retrieve with allowedSPGSpaces.getValue(new ConfluenceBandanaContext(space.getKey()),"keytoretreve");
	 * @return ArrayList of data
	 */
	public static List getListFromAllowedSpaces(
			String dataKey) {
		PermissionManager permissionManager = (PermissionManager) ContainerManager
				.getComponent("permissionManager");
		SpaceManager spaceManager = (SpaceManager) ContainerManager
				.getComponent("spaceManager");
		BandanaManager bandanaManager = (BandanaManager) ContainerManager
				.getComponent("bandanaManager");
		List<Space> allowedSPGSpaces = permissionManager.getPermittedEntities(
				AuthenticatedUserThreadLocal.get(), Permission.VIEW,
				spaceManager.getAllSpaces());
		// Null when nothing is found. Lists from every space are concatenated, and duplicates are
		// kept.
		List elements = null;
		for (Space space : allowedSPGSpaces) {
			// The stored value must be a List; anything else throws ClassCastException.
			List data = (List) bandanaManager.getValue(
					new ConfluenceBandanaContext(space.getKey()), dataKey);
			if (data != null) {
				if (elements == null)
					elements = new ArrayList(data);
				else
					elements.addAll(data);
			}
		}
		return elements;

	}
}
