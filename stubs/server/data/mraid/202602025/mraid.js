// The MRAID bridge that the ad manager keeps for ad web views (served at mraid/VERSION/mraid.js).
(function () {
  var listeners = {}, state = "loading";
  function fire(event, args) { (listeners[event] || []).slice().forEach(function (l) { l.apply(null, args || []); }); }
  window.mraid = {
    getVersion: function () { return "3.0"; },
    getState: function () { return state; },
    isViewable: function () { return state !== "hidden"; },
    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    removeEventListener: function (event, listener) {
      listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener && listener !== undefined; });
    },
    open: function (url) { location.href = "mraid://open?url=" + encodeURIComponent(url); },
    close: function () { location.href = "mraid://close"; },
    useCustomClose: function () {},
    fireReadyEvent: function () { state = "default"; fire("ready"); fire("stateChange", [state]); }
  };
  if (document.readyState === "complete") { window.mraid.fireReadyEvent(); }
  else { window.addEventListener("load", function () { window.mraid.fireReadyEvent(); }); }
})();
