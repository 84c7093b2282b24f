/*
 * Declares an entry point whose main method does nothing when run.
 */
package com.selnelor.hiloader.util.ssu;

public class SsuTestData
{

    public static void main(String[] args)
    {
    }

}
