/*
 * Enumerates named performance counters, and each constant's constructor builds five metric keys
 * by adding fixed suffixes to its display name; for example, fetchArt yields "Fetch-Art-Count",
 * "Fetch-Art-TotalTime", "Fetch-Art-MinTime", "Fetch-Art-MaxTime" and "Fetch-Art-AvgTime". A
 * static block fills PGS_STORE_COUNTERS with a subset that leaves out the cache hit/miss and graph
 * add/remove/skip/update counters.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

public enum CounterName {

	Vertex("Vertex"),
	Edge("Edge"),
	Property("Property"),
	fetch("Fetch"),
	fetchArt("Fetch-Art"),
	Delete("Delete"),
	Clean("Clean"),
	
	Commit("Commit"),
	Rollback("Rollback"),
	
	Transform("Transform"),
	Patch("Patch"),
	
	Artifact("Artifact"),
	
	
	Schema("Schema"),
	Graph("Model-Graph"),
	
	AcHit("AcHit"),
	AcMiss("AcMiss"),
	GcHit("GcHit"),
	GcMiss("GcMiss"),
	
	Notify("Notify"),

	GraphRemove("GraphRemove"),
	GraphAdd("GraphAdd"),
	GraphSkip("GraphSkip"),
	GraphUpdate("GraphUpdate");
	
	static {
		// Enum constants are built before any static block runs, so every constant listed here is
		// already set.
		PGS_STORE_COUNTERS = new CounterName[] { Vertex, Edge, Property, fetch, fetchArt, Delete, Clean, Commit, Rollback, Transform, Patch, Artifact, Schema, Graph, Notify };
	}
	
	public static CounterName[] PGS_STORE_COUNTERS;
	
	public final String name;
	
	public final String counterName;
	public final String totalTimeName;
	public final String minTimeName;
	public final String maxTimeName;
	public final String avgTimeName;
	
	private CounterName(String name) {
		this.name = name;
		counterName = name + "-Count";
		totalTimeName = name + "-TotalTime";
		minTimeName = name + "-MinTime";
		maxTimeName = name + "-MaxTime";
		avgTimeName = name + "-AvgTime";
	}
}
