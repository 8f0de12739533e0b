/*
 * Serializable holder for one class's fee figures: school and class names, three cost amounts
 * stored as doubles, and a success flag. It has plain getters and setters and computes nothing
 * from the values.
 */
package cn.com.melrolix.qidian.model;

import java.io.Serializable;

public class ClassFeeTotal implements Serializable{

	/**
	 * A fixed serialVersionUID lets previously serialized instances still deserialize after
	 * compatible changes to the fields.
	 */
	private static final long serialVersionUID = 2495805874696170102L;
	
	private String school_name;
	private String class_name;
	private double class_cost;
	private double total_cost;
	private double yes_cost;
	private boolean success;
	
	public String getSchool_name() {
		return school_name;
	}
	public void setSchool_name(String school_name) {
		this.school_name = school_name;
	}
	public String getClass_name() {
		return class_name;
	}
	public void setClass_name(String class_name) {
		this.class_name = class_name;
	}
	public double getClass_cost() {
		return class_cost;
	}
	public void setClass_cost(double class_cost) {
		this.class_cost = class_cost;
	}
	public double getTotal_cost() {
		return total_cost;
	}
	public void setTotal_cost(double total_cost) {
		this.total_cost = total_cost;
	}
	public double getYes_cost() {
		return yes_cost;
	}
	public void setYes_cost(double yes_cost) {
		this.yes_cost = yes_cost;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
}
