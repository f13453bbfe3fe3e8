/*
 * Unchecked exception that carries only a message, with no cause.
 */
package ob530;

class ShaderException extends RuntimeException {
    ShaderException(String message) {
        super(message);
    }
}
