package com.pg.helper.constant;

public class GeneralHelperConstant {
}
