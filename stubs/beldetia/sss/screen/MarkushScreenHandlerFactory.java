/*
 * Stand-in for the Markush screen's service interface, found through
 * java.util.ServiceLoader by MarkushDescriptorParameters. No served package does
 * Markush screening; AtomStatScreenHandlerFactory is the plain provider registered
 * for the default type.
 */
package beldetia.sss.screen;

public interface MarkushScreenHandlerFactory {

    /**
     * Returns the screen handler of the given type and configuration.
     * @throws IllegalArgumentException for an unknown type
     */
    MarkushScreenHandler constructScreenHandler(String type, String config);
}
