// The slot ad selector of the app "demo" (served at slots/v2/android/APP/adselector.js): it lists
// one flight, and gives it to the news slots "top" and "article" once the ad is loaded, at most
// three times a session. The flight's URL needs ${BASE_URL} replaced in .js files too.
var adSelector = { getInstance: function () {
  var enabled = {}, shown = 0;
  return {
    getAdList: function () {
      return [{ uuid: "6f1c2a9e-0b7d-4c1e-9a55-3d2f8e4b7c10", id: "flight-1", url: "${BASE_URL}/services/ads/flight-1.zip" }];
    },
    enableAd: function (id) { enabled[id] = true; },
    getAd: function (request) {
      var slots = ["top", "article"];
      var id = enabled["flight-1"] && slots.indexOf(request.slotName) >= 0 && shown < 3 ? "flight-1" : null;
      return { currentState: JSON.stringify({ shown: shown }), id: id };
    },
    didShowAdForSlot: function (id, slot) { shown++; },
    didNotShowAdForSlot: function (id, slot) {},
    getState: function () { return JSON.stringify({ shown: shown }); },
    setState: function (state) { shown = JSON.parse(state).shown || 0; }
  };
} };
