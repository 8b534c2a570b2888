/*
 * Stand-in for the native half of the game (its C++, which implements every native method of the
 * app): the shadows beside this file hand each native call here. It records the calls in order
 * for the tests to read and prints each one as a line; it computes nothing for the app.
 */
package com.solroria.edxtravel.shadows;

import java.util.ArrayList;
import java.util.List;

public final class NativeCalls {
    private static final List<String> names = new ArrayList<>();
    private static final List<Object[]> arguments = new ArrayList<>();

    private NativeCalls() {
    }

    static synchronized void record(String name, Object... args) {
        names.add(name);
        arguments.add(args);
        StringBuilder line = new StringBuilder("native ").append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i] instanceof String ? "\"" + args[i] + "\"" : args[i]);
        }
        System.out.println(line.append(')'));
    }

    /** The arguments of each call of the named native method, oldest first. */
    public static synchronized List<Object[]> argsOf(String name) {
        List<Object[]> found = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(name)) {
                found.add(arguments.get(i));
            }
        }
        return found;
    }

    /** The names of the native methods called so far, in order. */
    public static synchronized List<String> names() {
        return new ArrayList<>(names);
    }

    public static synchronized void clear() {
        names.clear();
        arguments.clear();
    }
}
