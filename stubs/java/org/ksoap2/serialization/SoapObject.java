/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no package registry serves: a SOAP element
 * with its properties in order (names may repeat). As a request it is the method call; parsed from
 * an answer, a child with elements is a SoapObject and a child with only text is its text.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	/** The property at the index, or null when there is none. */
	public Object getProperty(int index) {
		return index < values.size() ? values.get(index) : null;
	}

	/** The first property of that name; a missing one is a RuntimeException, as in ksoap2. */
	public Object getProperty(String name) {
		int index = names.indexOf(name);
		if (index < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return values.get(index);
	}

	public int getPropertyCount() {
		return values.size();
	}

	public String getPropertyName(int index) {
		return names.get(index);
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	/** ksoap2's form: name{property=value; ...} */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++) {
			text.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return text.append('}').toString();
	}
}
