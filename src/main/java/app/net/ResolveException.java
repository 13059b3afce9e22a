/*
 * A checked exception with no message, declared by HostResolver.obtain, whose body as shown never
 * throws it.
 */
package app.net;

public class ResolveException extends Exception {
}
