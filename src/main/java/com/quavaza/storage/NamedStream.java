package com.quavaza.storage;

import java.io.InputStream;

/**An input stream together with its file name*/
public class NamedStream {
	private String name;
	private InputStream stream;
	
	public NamedStream() {
		
	}
	
	public NamedStream(String name, InputStream stream) {
		super();
		this.name = name;
		this.stream = stream;
	}

	public String getName() {
		return name;
	}

	public InputStream getStream() {
		return stream;
	}
	
}
