/*
 * Declares an empty utility class with no members.
 */
package com.lanvinix.screenoff.utils;

public class Utils {

}
