/*
 * Stand-in for the calculator-plugin framework's checked exception.
 * It hands on to nothing.
 */
package beldetia.marvin.plugin;

public class PluginException extends Exception {

    public PluginException(String msg) {
        super(msg);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }
}
