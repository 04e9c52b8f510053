package oracle.communications.ordermanagement.model.substitution;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipInputStream;

import oracle.communications.ordermanagement.model.base.ModelVariableEntityProvider;
import oracle.communications.ordermanagement.util.PAR.JarUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility Class that performs the replacement of model variables with the corresponding values.
 */
public class ModelVariableSubstitutor implements ModelVariableSubstitution {

    private static final Log LOG = LogFactory.getLog(ModelVariableSubstitutor.class);

    private final String cartridgeName;
    private final String cartridgeVersion;
    private final String entityName;

    /**
     * Create a instance of ModelVariableSubstitution.
     * @param cartridgeName the name of the cartridge in which the module or resource belongs to
     * @param cartridgeVersion the version of the cartridge
     * @param entityname the name of the module or resource to deploy
     */
    public ModelVariableSubstitutor(String cartridgeName, String cartridgeVersion, String entityname){
        this.cartridgeName = cartridgeName;
        this.cartridgeVersion = cartridgeVersion;
        this.entityName = entityname;
    }


    @Override
    public void performSubstitution(byte[] in, OutputStream resourceOutput) throws IOException{

        // The guard avoids building the message strings when debug logging is off.
        if(LOG.isDebugEnabled()) {
            LOG.debug("Preparation of module[" + entityName + "] for deployment - Running");
        }

        // Model variables are looked up on every call rather than in the constructor, so each
        // substitution sees the values current at that moment for this cartridge name and version.
        Map<String, String> modelVariables = ModelVariableEntityProvider.getModelVariables(cartridgeName, cartridgeVersion);

        // The input bytes must form a zip or jar archive; the whole resource is held in memory and
        // read entry by entry from this array.
        final ZipInputStream resourceInput = new ZipInputStream(new ByteArrayInputStream(in));

        // Substituted entries are written to the caller's stream, which is left open here; the
        // caller owns closing it.
        JarUtil.jarSearchAndReplace(entityName, modelVariables, resourceInput, resourceOutput);

        if(LOG.isDebugEnabled()) {
            LOG.debug("Preparation of module[" + entityName + "] for deployment - Complete");
        }
    }


}
