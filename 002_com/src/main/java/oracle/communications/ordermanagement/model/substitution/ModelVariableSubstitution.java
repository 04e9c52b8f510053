package oracle.communications.ordermanagement.model.substitution;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Thin wrapper interface for exposing model variable substitution behavior to classes outside of this
 *  package.
 */
public interface ModelVariableSubstitution {

    /**
     * Perform model variable substitution of the given packaged resource.
     * @param in the bytes of the correctly packaged resource.
     * @param resourceOutput the output stream to which the individual resources for a cartridge are written to.
     * @throws java.io.IOException if an IO exception occurs
     */
    void performSubstitution(byte[] in, OutputStream resourceOutput) throws IOException;

}
