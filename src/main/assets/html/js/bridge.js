/* Shared script of the asset pages: the bridge to BoardWebView's "native" object
   (requests out, JsLoad / JsResponse / JsBroadcast in). */
var B = {
  args: {},      // args of the last navigation request (JsLoad)
  handlers: {},  // mname -> function(args, message)
  n: 0,
  load: null,    // page's function(args, message), called on each JsLoad
  lang: typeof location != 'undefined' ? (/[?&]lang=([^&]*)/.exec(location.search) || [])[1] : undefined,
  $: function (id) { return document.getElementById(id); },
  v: function (id) { return B.$(id).value; },
  seq: function () {
    var s = '';
    while (s.length < 32) s += Math.floor(Math.random() * 16).toString(16);
    return s;
  },
  send: function (mname, args) {
    var r = { ver: '1.0', mtype: 0, mname: mname, seq: B.seq(), ts: Date.now(), args: args || {} };
    native.JsRequest(JSON.stringify(r));
    return r;
  },
  on: function (mname, fn) { B.handlers[mname] = fn; },
  listen: function (mname, fn) {
    if (fn) B.on(mname, fn);
    native.JsRegisterResponseReceiver(mname);
  },
  go: function (name, args) { return B.send('BOARD/PAGE/' + name, args); },
  back: function () { return B.go('BACK'); },
  cb: function (fn) {
    var name = 'B_cb' + (B.n++);
    window[name] = function () { delete window[name]; if (fn) fn.apply(null, arguments); };
    return name;
  },
  user: function (fn) { native.GetCurrentUser(B.cb(function (s) { fn(s ? JSON.parse(s) : null); })); },
  prompt: function (title, msg, def, fn) { native.prompt(title, msg, def, null, B.cb(fn)); },
  confirm: function (title, msg, fn) { native.confirm(title, msg, null, B.cb(fn)); },
  alert: function (title, msg, fn) { native.alert(title, msg, null, fn ? B.cb(fn) : ''); },
  select: function (title, values, fn) { native.listSelect(title, values, null, B.cb(fn)); },
  show: function (line, data) {
    var o = B.$('out');
    if (o) o.textContent = line + (data ? '\n' + JSON.stringify(data, null, 1) : '') + '\n' + o.textContent;
  },
  route: function (json, broadcast) {
    var m = json ? JSON.parse(json) : null;
    if (!m) return;
    B.show((broadcast ? '* ' : '') + m.mname + ' err=' + m.err + (m.msg ? ' ' + m.msg : ''), m.args);
    var f = B.handlers[m.mname];
    if (f) f(m.args || {}, m);
  },
  // items as a list: text(item) then one button per key of buttons, each called with the item
  list: function (id, items, text, buttons) {
    var ul = B.$(id);
    ul.innerHTML = '';
    (items || []).forEach(function (it) {
      var li = document.createElement('li');
      li.appendChild(document.createTextNode(text(it) + ' '));
      Object.keys(buttons || {}).forEach(function (k) {
        var b = document.createElement('button');
        b.textContent = k;
        b.onclick = function () { buttons[k](it); };
        li.appendChild(b);
      });
      ul.appendChild(li);
    });
  }
};

function JsLoad(json) {
  var m = json ? JSON.parse(json) : null;
  if (m && m.mname != 'BOARD/PAGE/BACK') B.args = m.args || {};
  if (B.load) B.load(B.args, m);
}
function JsResponse(json) { B.route(json, false); }
function JsBroadcast(json) { B.route(json, true); }
