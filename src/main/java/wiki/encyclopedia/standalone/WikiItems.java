package wiki.encyclopedia.standalone;

/**
 * An article of the wiki: its id in the page table and its title.
 */
public class WikiItems {

	private Integer id;
	private String title;

	public WikiItems(Integer id, String title) {
		this.id = id;
		this.title = title;
	}

	public Integer getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
