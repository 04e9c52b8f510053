package oracle.communications.ordermanagement.model.substitution;

/**
 * Utility factory for creating {@link oracle.communications.ordermanagement.model.substitution.ModelVariableSubstitution} instances and will accept all
 * mandatory parameters.
 */
public final class ModelVariableFactory {

    //private constructor to avoid instantiation of this factory class:
    private ModelVariableFactory(){

    }

    /**
     * Create a instance of {@link oracle.communications.ordermanagement.model.substitution.ModelVariableSubstitution}.
     * @param cartridgeName The name of the cartridge in which the module or resource file is located
     * @param cartridgeVersion The cartridge version being enabled for substitution.
     * @param entityname The name of the module or resource being packaged
     * @return a non null substitution instance.
     */
    public static ModelVariableSubstitution create(String cartridgeName, String cartridgeVersion, String entityname){
    	
        // Always returns a new ModelVariableSubstitutor; the arguments are passed through
        // unchecked, so a null name or version only surfaces later when substitution looks up
        // model variables or logs the entity.
        return new ModelVariableSubstitutor(cartridgeName, cartridgeVersion, entityname);
        
    }
    
}
