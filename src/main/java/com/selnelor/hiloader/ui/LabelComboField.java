/*
 * Declares an empty public class with no fields or methods.
 */
package com.selnelor.hiloader.ui;

public class LabelComboField {
}
