package kd.bos.fulltext;

/**
 * The tags put before and after the matched text of a highlighted search.
 */
public class HighLightTags {
	private String preTags;
	private String postTags;

	public HighLightTags(String preTags, String postTags) {
		this.preTags = preTags;
		this.postTags = postTags;
	}

	public String getPreTags() {
		return preTags;
	}

	public String getPostTags() {
		return postTags;
	}
}
