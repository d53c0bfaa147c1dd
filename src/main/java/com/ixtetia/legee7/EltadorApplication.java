package com.ixtetia.legee7;

/**
 * The application class the manifest names; it serves the Java screens (com.ixtetia.legee7) on top
 * of the Kotlin app's application.
 */
public class EltadorApplication extends tw.com.eltador.remote.EltadorApplication {
}
