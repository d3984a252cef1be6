/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * An object of a script class, with its members and its extern Java object.
 */
package com.zenvenex.types;

import com.zenvenex.ast.astClass;

public class ZenvenexObject extends ZenvenexType {
	private astClass classDef;
	private final Members members = new Members();
	private Object externObject;

	public astClass getClassDef() { return classDef; }

	public void setClassDef(astClass classDef) { this.classDef = classDef; }

	public Members getMembers() { return members; }

	public Object getExternObject() { return externObject; }

	public void setExternObject(Object externObject) { this.externObject = externObject; }

	@Override
	public String getValueString() { return toJsonString(); }

	@Override
	public String toJsonString() { return ZenvenexMap.toJson(members.getMap()); }
}
