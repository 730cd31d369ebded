/*
 * Defaults of the report charts: size, margins and the colours of the series.
 */
var chartDefaults = {
	width: 600,
	height: 400,
	thumbWidth: 200,
	thumbHeight: 100,
	margin: { top: 40, right: 20, bottom: 60, left: 60 },
	colors: ["#1f77b4", "#ff7f0e", "#2ca02c", "#d62728", "#9467bd", "#8c564b", "#e377c2", "#7f7f7f", "#bcbd22", "#17becf"],
	unassignedLabel: "Unassigned"
};
