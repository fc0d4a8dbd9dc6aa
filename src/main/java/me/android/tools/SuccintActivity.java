/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package me.android.tools;

public class SuccintActivity {
}
