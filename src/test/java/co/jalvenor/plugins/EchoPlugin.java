/*
 * Example: params {"a","b"} answer "a|b", and no params answer "".
 */
package co.jalvenor.plugins;

// A plugin for the bridge's test: answers its params joined with '|'.
public class EchoPlugin {
    public String echo(String[] params) {
        return String.join("|", params);
    }
}
