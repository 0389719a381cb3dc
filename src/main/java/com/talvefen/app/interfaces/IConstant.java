/*
 * Declares a single shared integer constant, flag_institution_res, equal to 1000.
 */
package com.talvefen.app.interfaces;

public interface IConstant {

    public static final int flag_institution_res = 1000;

}
