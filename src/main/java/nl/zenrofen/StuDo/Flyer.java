/*
 * Plain record of one flyer, filled from the feed or a push message.
 */
package nl.zenrofen.StuDo;

public class Flyer 
{
	Integer fid;
	String img;
	String city;
	Integer category;
	Integer subcategory;
	String date;
	Integer deleted;
	String website;
}
