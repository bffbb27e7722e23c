package com.pg.controller;

public class BaseController {
}
