package kd.bos.fulltext.storage;

/**
 * The tags around highlighted text in query results.
 */
public class HighLightTag {
	private String preTags;
	private String postTags;

	public HighLightTag(String preTags, String postTags) {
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
