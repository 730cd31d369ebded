/*
 * Loaded before d3 into the Rhino scope of a server-side chart: what d3 and the chart scripts
 * expect from a browser window. Timers are queued and run by processTimeouts(), which the
 * evaluator calls after every script it runs.
 */
var window = this;
var __timeouts = [];
var __nextTimeout = 1;

function setTimeout(callback, delay) {
	var id = __nextTimeout++;
	__timeouts.push({ id: id, callback: callback, delay: delay || 0 });
	return id;
}

function clearTimeout(id) {
	for (var i = 0; i < __timeouts.length; i++) {
		if (__timeouts[i].id === id) {
			__timeouts.splice(i, 1);
			return;
		}
	}
}

function processTimeouts() {
	// callbacks may queue more timeouts; those run in the same pass, shortest delay first
	while (__timeouts.length > 0) {
		__timeouts.sort(function(a, b) { return a.delay - b.delay; });
		var timeout = __timeouts.shift();
		timeout.callback();
	}
}
