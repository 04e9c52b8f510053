/*
 * Caches the name of each local entity and the namespace of each entity in concurrent maps,
 * computing each value once per key. A null name or namespace is stored as a sentinel string,
 * because ConcurrentHashMap rejects null values, and is returned as an empty string.
 */
package oracle.communications.ordermanagement.datadictionary;

import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.LocalEntityType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class BaseComplexTypeEntityManager {
	
    private transient final Map<LocalEntityType, String> entityNameMap; 
    private transient final Map<LocalEntityType, String> entityNsMap;

    public BaseComplexTypeEntityManager() {
    	
        this.entityNameMap = new ConcurrentHashMap<LocalEntityType, String>();
        this.entityNsMap = new ConcurrentHashMap<LocalEntityType, String>();
    }

    /**
     * Sentinel standing for a null name or namespace; a real name equal to it would also be
     * returned as "".
     */
    private static final String NULL_NAME = ":ORACLE_OSM_NULL_NAME___!";

    public final String getEntityName(LocalEntityType entity){
    	
    	
        // The check and put are not atomic, so two threads may both compute the value; both store
        // the same result for the same entity.
        if (!this.entityNameMap.containsKey(entity)){
        	
            this.entityNameMap.put(entity, StringUtils.defaultString(entity.getName(), NULL_NAME));
        }
        String name = this.entityNameMap.get(entity);
        
        return NULL_NAME.equals(name) ? "" : name;
    }

    public final String getEntityNamespace(EntityType entity){
    	
        if (!this.entityNsMap.containsKey(entity)){
        	
            this.entityNsMap.put(entity, StringUtils.defaultString(entity.getNamespace(), NULL_NAME));
        }
        
        String namespace = this.entityNsMap.get(entity);
        
        return NULL_NAME.equals(namespace) ? "" : namespace;
    }
}
