/*
 * An empty abstract class that declares no fields, constructors or methods.
 */
package com.lorrezo.wifiremoconmanager;

public abstract class ApiModelHelper4 {
}
