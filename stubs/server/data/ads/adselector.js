// Stand-in for the ad selector script: ads are not served here, so it holds no ads and selects none; it keeps
// the state the app hands it and records the shows it is told of.
var adSelector = {
  getInstance: function () {
    var state = {};
    return {
      getAd: function (targeting) { return undefined; },
      getAdList: function () { return []; },
      enableAd: function (identifier) {},
      didShowAdForSlot: function (identifier, slotName) { state[slotName] = identifier; },
      didNotShowAdForSlot: function (identifier, slotName) {},
      getState: function () { return state; },
      setState: function (json) { state = JSON.parse(json); }
    };
  }
};
