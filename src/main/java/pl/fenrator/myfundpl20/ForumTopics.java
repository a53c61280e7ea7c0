/*
 * Holds the summary of one forum topic: title, author, ticker, category, last-post details,
 * counters and the watch and push flags. Every field is set in the constructor and read through
 * accessors, and only push can change later, through setPush.
 */
package pl.fenrator.myfundpl20;

public class ForumTopics {
	private String title = "";
	private String author = "";
	private String ticker = "";		
	private String nazwaWaloru = "";
	private String kategoria = "";
	private String lastPost = "";
	private String lastPostData = "";
	private String lastPostAuthor = "";	
	private int wpisy = 0;
	private int wyswietlenia = 0;	
	private int id = 0;	
	private int observe = 0;	
	private int push = 0;
	
	/**
	 * The parameter order differs from the field order: id comes first, then the eight strings,
	 * then wpisy, wyswietlenia, observe and push. Adjacent parameters of the same type are swapped
	 * silently if passed in the wrong order.
	 */
	public ForumTopics(
			int id,
			String title,
			String author,
			String ticker,
			String nazwaWaloru,	
			String kategoria, 
			String lastPost,
			String lastPostData,
			String lastPostAuthor,	
			int wpisy,
			int wyswietlenia,
			int observe,
			int push
	) {	
		this.title 			= title;
		this.author 		= author;
		this.ticker 	 	= ticker;
		this.nazwaWaloru 	= nazwaWaloru;
		this.kategoria 		= kategoria;
		this.lastPost 		= lastPost;
		this.lastPostData 	= lastPostData;
		this.lastPostAuthor = lastPostAuthor;
		this.wpisy 			= wpisy;		
		this.wyswietlenia 	= wyswietlenia;
		this.id 			= id;
		this.observe 		= observe;	
		this.push 			= push;
	};	
	
	public String title() {	
		return title;
	};   
	public String author() {	
		return author;
	};   	
	public String ticker() {	
		return ticker;
	};  	
	public String nazwaWaloru() {	
		return nazwaWaloru;
	}; 
	public String kategoria() {	
		return kategoria;
	};  	
	public String lastPost() {	
		return lastPost;
	};  	
	public String lastPostData() {	
		return lastPostData;
	}; 
	public String lastPostAuthor() {	
		return lastPostAuthor;
	}; 	
	
	public int wpisy() {	
		return wpisy;
	}; 
	public int wyswietlenia() {	
		return wyswietlenia;
	};   
	public int id() {	
		return id;
	}; 
	public int observe() {
		return observe;
	}; 
	public int push() {	
		return push;
	};	
	
	/**
	 * push is the only field that can change after construction.
	 */
	public void setPush(int push){
		this.push = push;
	};
}
