/*
 * Immutable value holder for one forum post: its numeric id, body text, date string and author,
 * set once by the constructor and read through accessors named after the fields.
 */
package pl.fenrator.myfundpl20;

public class ForumTopicPost{

	 private String post="";
	 private String postData="";
	 private String postAuthor="";
	 private int id=0;
	
	public ForumTopicPost(int id,String post,String postData,String postAuthor){

		this.postAuthor=postAuthor;
		this.postData=postData;
		this.post=post;
		this.id=id;
	}

    public String postAuthor(){
    	return postAuthor;
    }

    public String postData(){
    	return postData;
    }

    public String post(){
    	return post;
    }
    
    public int id(){
    	return id;
    }

}
