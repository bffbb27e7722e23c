package com.pg.controller;

public class Graph {
}
