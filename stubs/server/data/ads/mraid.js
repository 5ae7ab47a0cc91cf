// Stand-in for the MRAID bridge script: ads are not served here, so it only answers that no ad is shown.
var mraid = {
  getVersion: function () { return "3.0"; },
  getState: function () { return "hidden"; },
  isViewable: function () { return false; },
  addEventListener: function (event, listener) {},
  removeEventListener: function (event, listener) {}
};
