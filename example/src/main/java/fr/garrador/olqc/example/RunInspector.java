/*
 * The host's part, done by hand: loads an inspector by class name, hands it a parameter file,
 * opens a product path as a node, inspects it and prints the result.
 */
package fr.garrador.olqc.example;

import fr.garrador.amalfi.core.inspection.AbstractInspector;
import fr.garrador.amalfi.core.inspection.Result;
import fr.garrador.drb.impl.file.FileNode;

import java.nio.file.Files;
import java.nio.file.Path;

public class RunInspector
{
	public static void main(String[] args) throws Exception
	{
		// With a wrong argument count the program exits with status 2.
		if (args.length != 3)
		{
			System.err.println("usage: RunInspector <inspector class> <parameter file> <item path>");
			System.exit(2);
		}
		// The class needs an accessible no-argument constructor and must extend AbstractInspector,
		// or the cast throws.
		AbstractInspector inspector = (AbstractInspector)Class.forName(args[0]).getDeclaredConstructor().newInstance();
		// Parameters are set before inspect, as the host does.
		inspector.setParameters(Files.readString(Path.of(args[1])));
		Result result = inspector.inspect(new FileNode(args[2]));
		System.out.println(result.getStatus() + ": " + result.getMessage());
	}
}
