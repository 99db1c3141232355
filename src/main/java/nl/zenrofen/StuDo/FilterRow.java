/*
 * Plain record of category and subcategory ids, names and caton/subon values.
 */
package nl.zenrofen.StuDo;

public class FilterRow 
{
	Integer cid = 0;
	Integer subid = 0;
	Integer caton = 0;
	Integer subon = 0;
	String name = null;
	String subname = null;
}
