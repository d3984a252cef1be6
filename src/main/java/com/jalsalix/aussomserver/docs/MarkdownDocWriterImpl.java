/*
 * Renders Markdown for one script file from the classes an Engine has parsed. writeDoc walks every
 * class and skips any whose file name differs from the one asked for. For each class it writes a
 * heading, its annotations, its doc, a Members list and a Functions section. The helpers
 * annotations and access format the annotation map and the access type for those lines. Output
 * order follows the iteration order of the engine's class map and of each class's members and
 * functions.
 */
package com.jalsalix.aussomserver.docs;

import com.zenvenex.Engine;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.astFunctDef;
import com.zenvenex.ast.astMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Markdown doc of a script file: each class with its doc, members and functions, with their
 * parameters, annotations and docs.
 */
public class MarkdownDocWriterImpl implements DocWriterInt {

	private static String annotations(Map<String, String> ann) {
		List<String> out = new ArrayList<>();
		for (Map.Entry<String, String> e : ann.entrySet()) {
			out.add("`@" + e.getKey() + (e.getValue().isEmpty() ? "" : "(\"" + e.getValue() + "\")") + "`");
		}
		return String.join(" ", out);
	}

	private static String access(Object access, boolean isStatic) {
		// Drops the first character of the access value's text and lowercases the rest, so aPublic
		// gives "public", or "public static" when isStatic is set.
		return access.toString().substring(1).toLowerCase() + (isStatic ? " static" : "");
	}

	@Override
	public String writeDoc(Engine eng, String fileName) {
		StringBuilder md = new StringBuilder("# " + fileName + "\n");
		for (astClass cls : eng.getClasses().values()) {
			if (!cls.getFileName().equals(fileName)) {
				continue;
			}
			md.append("\n## ").append(cls.isExtern() ? "extern class " : "class ").append(cls.getName());
			md.append(cls.getParentName().isEmpty() ? "" : " : " + cls.getParentName()).append("\n\n");
			md.append(cls.getAnnotations().isEmpty() ? "" : annotations(cls.getAnnotations()) + "\n\n");
			md.append(cls.getDoc().isEmpty() ? "" : cls.getDoc() + "\n\n");
			if (!cls.getMembers().isEmpty()) {
				md.append("### Members\n\n");
				for (astMember m : cls.getMembers()) {
					// A member doc is flattened onto one line so that each member stays a single
					// list item.
					md.append("- `").append(m.getName()).append("` (").append(access(m.getAccessType(), m.isStatic()))
						.append(")").append(m.getDoc().isEmpty() ? "" : ": " + m.getDoc().replace("\n", " ")).append("\n");
				}
				md.append("\n");
			}
			// The heading is written only when functions exist; for an empty list the loop below
			// simply adds nothing.
			if (!cls.getAllFunctions().isEmpty()) {
				md.append("### Functions\n\n");
			}
			for (astFunctDef f : cls.getAllFunctions()) {
				List<String> params = new ArrayList<>();
				// Names and types are read by the same index, so the type list must be at least as
				// long as the name list; an untyped parameter prints its name alone, as in
				// save(req, string Name).
				for (int i = 0; i < f.getParams().size(); i++) {
					String type = f.getParamTypes().get(i);
					params.add(type.isEmpty() ? f.getParams().get(i) : type + " " + f.getParams().get(i));
				}
				md.append("#### ").append(f.getName()).append("(").append(String.join(", ", params)).append(")\n\n");
				md.append(access(f.getAccessType(), f.isStatic())).append(f.isExtern() ? " extern" : "");
				md.append(f.getAnnotations().isEmpty() ? "" : " " + annotations(f.getAnnotations())).append("\n\n");
				md.append(f.getDoc().isEmpty() ? "" : f.getDoc() + "\n\n");
			}
		}
		return md.toString();
	}
}
