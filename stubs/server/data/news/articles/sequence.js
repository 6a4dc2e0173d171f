// The article sequence script (app config "news"."asjs"): the articles to swipe to after the
// opened one, in the order of the section feed it was opened from.
var sequenceSent = false;
function nextBatch() {
  if (sequenceSent) {
    return "[]";
  }
  sequenceSent = true;
  var feedJson = init_context.section_feed_json;
  if (!feedJson && init_context.section_feed_url) {
    var fetched = JSON.parse(String(fetch(init_context.section_feed_url)));
    if (fetched.response && fetched.response.status == 200) {
      feedJson = fetched.response.body;
    }
  }
  if (!feedJson) {
    return "[]";
  }
  var feed = JSON.parse(String(feedJson));
  var section = (feed.section && feed.section.name) || "";
  var ids = (feed.articles || []).map(function (a) { return a.publisher_id; }).filter(function (id) { return !!id; });
  var start = ids.indexOf(init_context.publisher_id);
  var next = start < 0 ? [] : ids.slice(start + 1);
  return JSON.stringify(next.map(function (id) { return {publisher_id: id, top_section_name: section}; }));
}
