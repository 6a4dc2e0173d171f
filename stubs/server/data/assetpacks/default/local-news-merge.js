// The local news tab's merge function: the picked feeds' articles taken in turn, the first
// article of each feed first, in the order the feeds were picked.
function merge(feeds) {
    var merged = [];
    for (var i = 0; feeds.some(function (feed) { return i < feed.length; }); i++) {
        feeds.forEach(function (feed) { if (i < feed.length) merged.push(feed[i]); });
    }
    return merged;
}
