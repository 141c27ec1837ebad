/*
 * Empty class with no fields or methods.
 */
package com.norletor.enw.kapp;

public class DataBindingInfo {

}
