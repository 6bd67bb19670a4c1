/*
 * Reports whether a status code is one of four fixed values.
 */
package app.theme;

public abstract class StatusCodes {
    public static boolean isSpecialCode(int statusCode) {
        return statusCode == 5212 || statusCode == 5242 || statusCode == 9212 || statusCode == 9242;
    }
}
