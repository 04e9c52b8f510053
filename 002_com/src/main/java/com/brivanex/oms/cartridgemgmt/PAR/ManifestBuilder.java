/*
 * Turns a parsed manifest.xml DOM into a Manifest. Each Component element becomes a
 * ManifestComponent, kept in document order, and the first Identification element supplies the
 * name, version, type and build ID. Values are read once and captured by anonymous
 * implementations, except the component type text, which becomes an enum only when getType is
 * called.
 */
package com.brivanex.oms.cartridgemgmt.PAR;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Document;

public class ManifestBuilder
{

	public static Manifest parse(final Document doc)
	{
		final ElementWrapper manifestWrapper = new ElementWrapper(doc.getDocumentElement());

		// Insertion order keeps manifest order. The anonymous components keep identity equality,
		// so two identical Component elements both stay in the set.
		final Set<ManifestComponent> components = new LinkedHashSet<ManifestComponent>();

		for (final ElementWrapper componentElem : manifestWrapper.getChildElements("Component"))
		{
			components.add(createComponent(componentElem));
		}

		final ElementWrapper idElement = manifestWrapper.getFirstChildElement("Identification");
		final ManifestIdentification id = createIdentification(idElement);

		return new Manifest()
		{
			public Set<ManifestComponent> getComponents()
			{
				return components;
			}

			public ManifestIdentification getIdentification()
			{
				return id;
			}
		};
	}

	private static ManifestIdentification createIdentification(final ElementWrapper idElement)
	{
		// Identification and each of its Name, Version, Type and BuildID children must be present.
		// Otherwise a null from getFirstChildElement is dereferenced and a NullPointerException
		// follows.
		final String name = idElement.getFirstChildElement("Name").getText();
		final String version = idElement.getFirstChildElement("Version").getText();
		final String type = idElement.getFirstChildElement("Type").getText();
		final String buildID = idElement.getFirstChildElement("BuildID").getText();

		return new ManifestIdentification()
		{
			public String getName()
			{
				return name;
			}

			public String getType()
			{
				return type;
			}

			public String getVersion()
			{
				return version;
			}

			public String getBuildID()
			{
				return buildID;
			}
		};
	}

	private static ManifestComponent createComponent(final ElementWrapper componentElement)
	{
		final String type = componentElement.getFirstChildElement("Type").getText();
		final String location = componentElement.getFirstChildElement("Location").getText();

		return new ManifestComponent()
		{
			public String getLocation()
			{
				return location;
			}

			public Type getType()
			{
				// Converts the text on every call, so an unknown value such as "Foo" surfaces as
				// IllegalArgumentException here and not during parse.
				return Type.getType(type);
			}
		};
	}

}// ManifestBuilder
