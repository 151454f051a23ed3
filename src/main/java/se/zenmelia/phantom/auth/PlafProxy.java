/*
 * Declares an empty public class with no fields or methods.
 */
package se.zenmelia.phantom.auth;

public class PlafProxy {

}
