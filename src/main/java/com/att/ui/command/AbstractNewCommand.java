/*
 * Base type for the actions listed in menus and pick-lists. It holds the Context that subclasses
 * use to act, a display label, and an Intent whose extras carry the data each subclass's
 * runCommand reads. The label is either a string resource id with an optional icon id, or a plain
 * name and value. Which label fields are filled depends on the constructor used. Lists and dialogs
 * read the label through the getters and call runCommand when the entry is chosen.
 */
package com.att.ui.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class AbstractNewCommand {
	abstract public void runCommand(Bundle data); 

	protected Context context;

	private int iconResId;
	private int nameId;
	private String title;
	private String value;
	private String name;

	/**
	 * Stays null unless a subclass assigns it; subclasses read their extras from it in runCommand.
	 */
	protected Intent intent;

	protected long contactId;

	/**
	 * Only stored and returned here; nothing in this type acts on it.
	 */
	private boolean canBeDisable;

	protected String type;
	protected String msisdn;
	protected boolean supportVideo;

	public AbstractNewCommand(Context context, int iconResId, int nameId) {
		this.context = context;
		this.iconResId = iconResId;
		this.nameId = nameId;
	}

	public AbstractNewCommand(Context context, int nameId, String value) {
		this.context = context;
		this.iconResId = 0;
		this.nameId = nameId;
		this.value = value;
	}

	public AbstractNewCommand(Context context, int nameId) {
		this.context = context;
		this.iconResId = 0;
		this.nameId = nameId;
	}

	/**
	 * supportDataHq is not stored, and iconResId and nameId stay 0.
	 */
	public AbstractNewCommand(Context context, boolean supportDataHq, boolean supportVideo, String msisdn, String type) {
		this.context = context;
		this.supportVideo = supportVideo;
		this.msisdn = msisdn;
		this.type = type;
	}

	/**
	 * nameId stays 0, so the label comes from name rather than a resource.
	 */
	public AbstractNewCommand(Context context, String name, String value) {
		this.context = context;
		this.iconResId = 0;
		this.name = name;
		this.value = value;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getNameId() {
		return nameId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public void setNameId(int nameId) {
		this.nameId = nameId;
	}
	
	public void setCommandCanBeDisable(boolean canBeDisable) {
		this.canBeDisable = canBeDisable;
	}
	
	public boolean isCommandCanBeDisable() {
		return canBeDisable;
	}
	
	public Intent getIntent() {
		return intent;
	}

	public String getMsisdn() {
		return this.msisdn;
	}

	public String getType() {
		return this.type;
	}

	/**
	 * Returns false whatever was passed to the constructor.
	 */
	public boolean isSupportDataHq() {
		return false;
	}

	public boolean isSupportVideo() {
		return this.supportVideo;
	}

}
