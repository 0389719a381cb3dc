// Draws the record series that ChartFragment passes as JSON (EchartsLineBean): one SVG line chart
// per series, stacked. Local only: nothing is fetched. createChart returns undefined, because a
// "javascript:" URL whose value is a string would replace the page.
var SERIES6 = [['vStrs', 'v'], ['aStrs', 'a'], ['tStrs', 't'], ['rStrs', 'r'], ['iStrs', 'i'], ['oStrs', null]];
var SERIES8 = [['vStrs', 'v'], ['aStrs', 'a'], ['wStrs', 'w'], ['t2Strs', 't2'], ['tStrs', 't'], ['rStrs', 'r'],
    ['iStrs', 'i'], ['oStrs', null]];
var COLOURS = ['#1e88e5', '#e53935', '#fb8c00', '#8e24aa', '#43a047', '#00897b', '#6d4c41', '#3949ab'];

function createChart(type, data) {
    var keys = data.typeStrs && data.typeStrs.length === 8 ? SERIES8 : SERIES6;
    var xs = data.xAxisData || [];
    var html = '';
    for (var k = 0; k < keys.length; k++) {
        var ys = data[keys[k][0]] || [];
        var axis = keys[k][1];
        // The axis starts at <p>MinValue and spans five <p>Interval steps; PWM-O runs 0..100 %.
        var lo = axis ? data[axis + 'MinValue'] : 0;
        var hi = axis ? lo + 5 * data[axis + 'Interval'] : 100;
        for (var j = 0; j < ys.length; j++) {
            hi = Math.max(hi, ys[j]);
            lo = Math.min(lo, ys[j]);
        }
        var span = hi - lo || 1, n = Math.max(ys.length - 1, 1), points = [];
        for (j = 0; j < ys.length; j++) {
            points.push((100 + j / n * 880).toFixed(1) + ',' + (20 + (hi - ys[j]) / span * 240).toFixed(1));
        }
        var title = data.typeStrs ? data.typeStrs[k] : keys[k][0];
        html += '<h4>' + title + '</h4><svg viewBox="0 0 1000 310">'
            + '<text x="90" y="40" text-anchor="end">' + +hi.toFixed(2) + '</text>'
            + '<text x="90" y="260" text-anchor="end">' + +lo.toFixed(2) + '</text>'
            + '<line x1="100" y1="260" x2="980" y2="260" stroke="#999"/><line x1="100" y1="20" x2="100" y2="260" stroke="#999"/>'
            + '<text x="100" y="300">' + (xs.length ? xs[0] : '') + '</text>'
            + '<text x="980" y="300" text-anchor="end">' + (xs.length ? xs[xs.length - 1] : '') + '</text>'
            + '<polyline fill="none" stroke-width="4" stroke="' + COLOURS[k]
            + '" points="' + points.join(' ') + '"/></svg>';
    }
    document.getElementById('charts').innerHTML = html;
}
