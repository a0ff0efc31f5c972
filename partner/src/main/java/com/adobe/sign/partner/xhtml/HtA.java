/*
 * Names HTML attributes as enum constants whose toString gives the spelling used in markup.
 * Because XmlAppender writes attribute keys through Objects.toString, an HtA key put in its
 * attribute map comes out under that spelling.
 */
package com.adobe.sign.partner.xhtml;

/**
 * XHTML Attribute Names
 */
public enum HtA {
	accept,
	allow,
	alt,
	async,
	autocapitalize,
	autocomplete,
	autofocus,
	background,
	charset,
	checked,
	class_,
	cols,
	colspan,
	content,
	controls,
	crossorigin,
	data,
	datetime,
	defer,
	disabled,
	draggable,
	enctype,
	for_,
	form,
	headers,
	height,
	hidden,
	high,
	href,
	http_equiv_,
	id,
	integrity,
	label,
	lang,
	loading,
	list,
	loop,
	low,
	max,
	maxlength,
	minlength,
	media,
	method,
	min,
	multiple,
	muted,
	name,
	open,
	optimum,
	pattern,
	ping,
	placeholder,
	poster,
	preload,
	readonly,
	referrerpolicy,
	rel,
	required,
	reversed,
	role,
	rowspan,
	sandbox,
	scope,
	selected,
	shape,
	size,
	sizes,
	slot,
	span,
	spellcheck,
	src,
	srclang,
	srcset,
	start,
	step,
	style,
	tabindex,
	target,
	value,
	width,
	wrap,
	xmlns;
	
	@Override
	public String toString() {
		// Java keywords and hyphens cannot be identifiers, so three constants carry a trailing
		// underscore; http_equiv_ prints as "http-equiv". Every other constant prints its name().
		switch (this) {
		case class_: return "class";
		case for_: return "for";
		case http_equiv_: return "http-equiv";
		default: return name();
		}
	}
}
