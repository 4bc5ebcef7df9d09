/*
 * Abstract class with no members; subclasses inherit nothing from it.
 */
package com.deque.mobile.devtools.productinterfaces.appium;

public abstract class AppiumBaseProvider {

}
