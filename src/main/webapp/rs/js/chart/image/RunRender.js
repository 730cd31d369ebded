/*
 * Draws the chart of a report into chart_container (the root <svg> of chart_document) for the
 * image export. Input: chart_data, the JSON of the chart (group, series [{varName, label, color}],
 * data [{label, value: [one number per series], colour}], reportTitle), chart_type (piechart,
 * linechart, or a bar chart), chart_width/chart_height (0: the defaults), chart_chartTitle,
 * chart_thumb. d3 gives the scales, the pie layout and the paths; the elements are made with
 * chart_document.
 */
(function() {
	var SVG = "http://www.w3.org/2000/svg";
	var data = JSON.parse(String(chart_data || "{}"));
	var series = data.series || [];
	var rows = data.data || [];
	if (series.length === 0) {
		series = [{ label: "" }];
	}
	var width = Number(chart_width) || chartDefaults.width;
	var height = Number(chart_height) || chartDefaults.height;
	var margin = chartDefaults.margin;
	var type = String(chart_type || "barchart");
	var title = chart_chartTitle ? String(chart_chartTitle) : (data.reportTitle || "");

	var svg = chart_container;
	svg.setAttribute("width", String(width));
	svg.setAttribute("height", String(height));

	function el(name, attrs, parent, text) {
		var node = chart_document.createElementNS(SVG, name);
		for (var a in attrs) {
			node.setAttribute(a, String(attrs[a]));
		}
		if (text !== undefined) {
			node.appendChild(chart_document.createTextNode(String(text)));
		}
		(parent || svg).appendChild(node);
		return node;
	}

	function color(row, s) {
		if (series.length === 1 && row && row.colour) {
			return row.colour;
		}
		return series[s].color || chartDefaults.colors[s % chartDefaults.colors.length];
	}

	function value(row, s) {
		var v = row.value instanceof Array ? row.value[s] : row.value;
		return Number(v) || 0;
	}

	function label(row) {
		return row.label === undefined || row.label === "" ? String(chart_unassignedMsg || chartDefaults.unassignedLabel) : row.label;
	}

	if (title && !chart_thumb) {
		el("text", { "class": "chart-title", x: width / 2, y: 20, "text-anchor": "middle" }, svg, title);
	}
	var plot = el("g", { "class": "chart-plot", transform: "translate(" + margin.left + "," + margin.top + ")" });
	var w = width - margin.left - margin.right;
	var h = height - margin.top - margin.bottom;

	if (type === "piechart") {
		var radius = Math.min(w, h) / 2;
		var pie = plot;
		pie.setAttribute("transform", "translate(" + (margin.left + w / 2) + "," + (margin.top + h / 2) + ")");
		var arcs = d3.layout.pie().sort(null).value(function(row) { return value(row, 0); })(rows);
		var arc = d3.svg.arc().outerRadius(radius).innerRadius(0);
		for (var i = 0; i < arcs.length; i++) {
			el("path", { "class": "chart-slice", d: arc(arcs[i]), fill: rows[i].colour || chartDefaults.colors[i % chartDefaults.colors.length] }, pie);
			if (!chart_thumb) {
				var c = arc.centroid(arcs[i]);
				el("text", { "class": "chart-label", x: c[0], y: c[1], "text-anchor": "middle" }, pie, label(rows[i]));
			}
		}
		return;
	}

	var max = 0;
	for (var r = 0; r < rows.length; r++) {
		for (var s = 0; s < series.length; s++) {
			max = Math.max(max, value(rows[r], s));
		}
	}
	var x = d3.scale.ordinal().domain(d3.range(rows.length)).rangeBands([0, w], 0.1);
	var y = d3.scale.linear().domain([0, max || 1]).range([h, 0]).nice();

	// axes: the base line with the group labels, the value ticks on the left
	el("line", { "class": "chart-axis", x1: 0, y1: h, x2: w, y2: h }, plot);
	el("line", { "class": "chart-axis", x1: 0, y1: 0, x2: 0, y2: h }, plot);
	if (!chart_thumb) {
		var ticks = y.ticks(5);
		for (var t = 0; t < ticks.length; t++) {
			el("text", { "class": "chart-tick", x: -6, y: y(ticks[t]), "text-anchor": "end" }, plot, ticks[t]);
		}
		for (var l = 0; l < rows.length; l++) {
			el("text", { "class": "chart-label", x: x(l) + x.rangeBand() / 2, y: h + 16, "text-anchor": "middle" }, plot, label(rows[l]));
		}
	}

	if (type === "linechart") {
		for (var ls = 0; ls < series.length; ls++) {
			var line = d3.svg.line()
				.x(function(row, i) { return x(i) + x.rangeBand() / 2; })
				.y(function(row) { return y(value(row, ls)); });
			el("path", { "class": "chart-line", d: line(rows) || "", fill: "none", stroke: color(null, ls) }, plot);
		}
		return;
	}

	var stacked = type.indexOf("stacked") === 0;
	var band = stacked ? x.rangeBand() : x.rangeBand() / series.length;
	for (var br = 0; br < rows.length; br++) {
		var base = 0;
		for (var bs = 0; bs < series.length; bs++) {
			var v = value(rows[br], bs);
			var top = stacked ? y(base + v) : y(v);
			var bottom = stacked ? y(base) : h;
			el("rect", {
				"class": "chart-bar",
				x: x(br) + (stacked ? 0 : bs * band),
				y: top,
				width: band,
				height: Math.max(0, bottom - top),
				fill: color(rows[br], bs)
			}, plot);
			base += v;
		}
	}
})();
