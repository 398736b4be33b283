/*
 * Unchecked exception that carries only a message.
 */
package uk.co.braleria.yago;

public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }

}
