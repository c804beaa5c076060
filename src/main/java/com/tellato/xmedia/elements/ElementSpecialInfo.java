package com.tellato.xmedia.elements;

/**
 * Home special topic; the app reads no field of it.
 */
public class ElementSpecialInfo {

}
