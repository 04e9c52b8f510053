/*
 * Keeps complex type managers keyed by solution ID, spread over a configurable number of maps, and
 * each thread reads from the map chosen by its hash code. Storing types copies them separately for
 * every map, and each map gets its own manager built from its copy. A lookup returns the manager
 * for the current solution context, or else the one stored under -1, which the constructor
 * registers with no types. One shared instance is created when the class loads, and setInstance
 * can replace it.
 */
package oracle.communications.ordermanagement.datadictionary;

import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.xmlbeans.XmlOptionsFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.impl.values.XmlObjectBase;

public final class ComplexTypeResolver {

	private static final Log LOG = LogFactory.getLog(ComplexTypeResolver.class);

	/**
	 * System property naming the number of maps; it is read once, when the class loads.
	 */
	private static final String LEVEL_PARAM ="oracle.communications.ordermanagement.datadictionary.ConcurrencyLevel";
	private static final int CONCURRENCY_LEVEL = 3;
	private static final int MAX_LEVEL = 500;
	private static final int MIN_LEVEL = 1;

	/**
	 * The static block must set this before the shared instance is built, because the array below
	 * takes its size from it at construction.
	 */
	private static int concurrencyLevel = CONCURRENCY_LEVEL;

	private final transient SolutionComplexTypeMap [] solutionCtMgr = new SolutionComplexTypeMap [concurrencyLevel];

	private static ComplexTypeResolver systeCtResolver;

	static{
		try{
			// An unset property gives the default of 3, and other values are clamped to 1..500, so
			// "0" becomes 1 and "900" becomes 500; a non-numeric value is logged and reset to 3.
			concurrencyLevel = Integer.valueOf(System.getProperty(LEVEL_PARAM, String.valueOf(CONCURRENCY_LEVEL)));
			concurrencyLevel =  Math.max(concurrencyLevel,  MIN_LEVEL);
			concurrencyLevel =  Math.min(concurrencyLevel,  MAX_LEVEL);
		}catch (Exception x){
			LOG.warn(x.getMessage(), x);
			concurrencyLevel = CONCURRENCY_LEVEL;
		}
		systeCtResolver = new ComplexTypeResolver();
	}

	private ComplexTypeResolver(){

		for(int counter = 0; counter < solutionCtMgr.length; counter++){
			solutionCtMgr[counter] = createSolutionComplexTypeMap();
		}
		// Registers the fallback manager under -1 with an empty type array; getComplexTypeManager
		// returns it when the current solution has none.
		putComplexTypeManager( -1L, null);

	}

	private SolutionComplexTypeMap createSolutionComplexTypeMap(){
		return new SolutionComplexTypeMap();
	}

	private ComplexTypeManager createComplexTypeManager(ComplexType [] complexTypes){
		return new ComplexTypeManager(complexTypes);
	}

	public ComplexTypeManager getComplexTypeManager(){

		ObjectHolder<ComplexTypeManager> complexTypeMgr =
				new ObjectHolder<ComplexTypeManager>(getSolutionComplexTypeManager(-1L));

		ComplexTypeManager ctMgr =
				getSolutionComplexTypeManager(SolutionContext.getSolutionContext());

		if(ctMgr != null){
			complexTypeMgr.setObject(ctMgr);
		}

		return complexTypeMgr.getObject();
	}

	public void putComplexTypeManager(Long solutionCartId, ComplexType [] complexTypes){

		for(int counter = 0; counter < solutionCtMgr.length; counter++){
			// Each map gets its own copy, so no two maps share the same complex type objects.
			ComplexTypeManager complexTypeMgr = createComplexTypeManager(copy(complexTypes));
			solutionCtMgr [counter].put(solutionCartId, complexTypeMgr);
		}

	}

	private ComplexType[] copy(ComplexType[] complexTypes) {
		Collection<ComplexType> emptyList = Collections.emptyList();
		ObjectHolder<Collection<ComplexType>> cTypesCopy =
				new ObjectHolder<Collection<ComplexType>>(emptyList);
		// Null or empty input gives an empty array rather than null.
		if(ArrayUtils.isNotEmpty(complexTypes)){
			Collection<ComplexType> result = new ArrayList<ComplexType>(complexTypes.length);
			for (ComplexType complexType : complexTypes) {
				result.add((ComplexType)((XmlObjectBase)complexType)
						._copy(XmlOptionsFactory.
								getXmlOptions(XmlOptionsFactory.XMLOptions.UNSYNCRONIZED_METHODS)));
			}
			cTypesCopy.setObject(result);
		}

		return cTypesCopy.getObject().toArray(new ComplexType[cTypesCopy.getObject().size()]) ;
	}

	private ComplexTypeManager getSolutionComplexTypeManager(long solutionContextId) {

		ObjectHolder<ComplexTypeManager> complexTypeMgr =
				new ObjectHolder<ComplexTypeManager>(null);

		SolutionComplexTypeMap solComplexTypeMap =
				solutionCtMgr[modelIndex(Thread.currentThread().hashCode(), solutionCtMgr.length)];
		if(solComplexTypeMap != null){
			complexTypeMgr.setObject(solComplexTypeMap.get(solutionContextId));
		}

		return complexTypeMgr.getObject();
	}

	private int modelIndex(int hash, int length) {

		return Math.abs(hash) % length;

	}

	public static ComplexTypeResolver getInstance(){
		return systeCtResolver;
	}

	public static void setInstance(ComplexTypeResolver cTypeResolver){
		ComplexTypeResolver.systeCtResolver = cTypeResolver;
	}

	public static ComplexTypeResolver createComplexTypeResolver(){
		return new ComplexTypeResolver();
	}

}
