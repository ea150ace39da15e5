/*
 * Presents a sphere entry for list rendering from whichever source it holds, a Sphere or a raw
 * ParseObject, through one set of getters. Each getter reads the Sphere when it is set, otherwise
 * the ParseObject, otherwise returns null or zero. Two static comparators sort these entries by
 * name ascending or by update date descending.
 */
package com.teldarel.socialsphere;

import com.parse.ParseObject;

import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

// helper class that point to either a Sphere object (optimized) or a ParseObject (less optimized) for list rendering.
public class SphereParseObjectUnion {
	
	/**
	 * Set by one constructor or by setSphere, and when set it takes precedence over spherePO in
	 * every getter.
	 */
	protected Sphere    sphere;
	protected ParseObject spherePO;
	
	public SphereParseObjectUnion(Sphere _sphere) {
		sphere = _sphere;
	}
	
	public SphereParseObjectUnion(ParseObject po) {
		spherePO = po;
	}
	
	public void setSphere(Sphere sphere) { this.sphere = sphere; }
	public Sphere getSphere() { return sphere; }
	public ParseObject getSphereParseObject() { return spherePO; }
	
	public String getName() { 
		return (sphere != null) ? sphere.getName() :	((spherePO != null) ? spherePO.getString("name") : null);
	}
	
	public Date   getUpdatedAt() {
		
		return (sphere != null) ? sphere.getUpdatedAt() :	((spherePO != null) ? spherePO.getUpdatedAt() : null);
	}

	public Date getCreatedOn() {
		return (sphere != null) ? sphere.getCreationDate() :	((spherePO != null) ? spherePO.getCreatedAt() : null);
	}
	
	/**
	 * A ParseObject lacking the commentsCount key yields 0 instead of reading an absent field.
	 */
	public int    getNumOfComments() {
		int val = 0;
		if (sphere != null)
			val = sphere.getNumOfComments();
		else if ((spherePO != null) && spherePO.has("commentsCount"))
			val = spherePO.getInt("commentsCount");

		return val;
	}
	
	public int    getNumOfTiles() {
		return (sphere != null) ? sphere.getNumImages() :	((spherePO != null) ? spherePO.getInt("numimages") : 0);
	}
	
    // name comparison static member
    public static Comparator<SphereParseObjectUnion> nameComparator = new Comparator<SphereParseObjectUnion>() {

            @Override
            public int compare(SphereParseObjectUnion obj1, SphereParseObjectUnion obj2) {

            	String name1 = obj1.getName();
            	String name2 = obj2.getName();
                // Names are lowercased and stripped of surrounding whitespace, so "  beta" and
                // "Beta" compare equal; null or empty names become "" and so sort before any
                // non-empty name.
                if (!StringUtils.isEmpty(name1))
                	name1 = StringUtils.strip(StringUtils.lowerCase(name1));
                else
                	name1 = "";

                if (!StringUtils.isEmpty(name2))
                    name2 = StringUtils.strip(StringUtils.lowerCase(name2));
                else
                    name2 = "";

                //ascending order
                return name1.compareTo(name2);
            }
        };
    
    // date comparison static member
    public static Comparator<SphereParseObjectUnion> dateComparator = new Comparator<SphereParseObjectUnion>() {

            @Override
            public int compare(SphereParseObjectUnion obj1, SphereParseObjectUnion obj2) {

            	Date date1 = obj1.getUpdatedAt();
            	Date date2= obj2.getUpdatedAt();
            	
                // A missing date becomes the epoch, and with the reversed comparison below such
                // entries sort after every dated one.
                if(date1 == null)
                	date1 = new Date(0);
                if(date2 == null)
                	date2 = new Date(0);

                // for descending order
                return date2.compareTo(date1);
            }
        };  
}
