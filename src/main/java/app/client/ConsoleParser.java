/*
 * Turns a list of words into reflective calls on a handler object: each word is looked up as the
 * name or long name of a method carrying ConsoleParsable anywhere in the handler's class
 * hierarchy, and the words after it become that method's arguments. parse drives everything, using
 * findMethod and collectMethods to locate methods, indexOfParameter to place named values,
 * parseBoolean for positional Boolean values and invokeMethod to call the method and read a
 * boolean result. Mistakes in the input are reported through the handler's print with translated
 * message keys, while reflection failures go to the logger.
 */
package app.client;

import de.ixvirex.rpdb.headless.console.ConsoleParsable;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class ConsoleParser<T extends MessageSink> {
    private Logger logger;
    private T handler;
    /**
     * Runtime class of the handler, so methods declared in it and in its superclasses are all
     * found.
     */
    private Class<?> handlerClass = null;

    public ConsoleParser(T handler, Logger logger) {
        this.logger = logger;
        this.handler = handler;
        handlerClass = handler.getClass();
    }

    /**
     * Returns false as soon as an argument is unknown, a value cannot be converted, an invoked
     * method returns false or throws, or a required method was never named; true otherwise.
     */
    public final boolean parse(String[] args) {
        // Holds both names of every enabled method already used; a repeat only prints a warning
        // and the method still runs again.
        List<String> paraNames = new ArrayList<>();
        // Methods whose annotation has required() set must each be named at least once; every one
        // still in this list after the loop is reported as missing.
        List<Method> requiredMethods = collectMethods(handlerClass).stream()
                .filter(f -> f.isAnnotationPresent(ConsoleParsable.class) && f.getAnnotation(ConsoleParsable.class).required())
                .collect(Collectors.toList());
        for(int i = 0; i < args.length; i++) {
            Method m = findMethod(args[i]);
            // Help words count only when no method claims them, and help ends parsing with
            // success.
            if(m == null && (args[i].strip().equals("--help") || args[i].strip().equals("-h") || args[i].strip().equals("?"))) {
                System.out.println();
                handler.printHelp();
                return true;
            }
            if(m == null) {
                handler.print(Translations.translate("args_invalidParameter", args[i]));
                return false;
            }

            var annotation = m.getAnnotation(ConsoleParsable.class);
            if(annotation.enabled() && paraNames.contains(args[i])) {
                handler.print(Translations.translate("args_multipleTimeSpecified", args[i]));
            } else if(annotation.enabled()) {
                paraNames.add(annotation.longName());
                paraNames.add(annotation.name());
            }

            requiredMethods.remove(m);
            // Allows private handler methods to be called.
            m.setAccessible(true);
            if(m.getParameterCount() == 0) {
                try {
                    if(!invokeMethod(handler, m, null))
                        return false;
                } catch(Exception e) {
                    logger.log("e", e, "ConsoleParser#parse");
                    return false;
                }
            } else if(m.getParameterCount() == 1 && m.getParameters()[0].getType().equals(String[].class)) {
                try {
                    if(!invokeMethod(handler, m, new Object[]{Arrays.copyOfRange(args, i + 1, args.length)}))
                        return false;
                    else
                        break;
                } catch(Exception e) {
                    logger.log("e", e, "ConsoleParser#parse");
                    return false;
                }
            } else {
                // offset counts positional values taken; once an annotated parameter has been
                // seen, annoMode rejects any later plain one, so positional parameters must come
                // first.
                int offset = 0;
                boolean annoMode = false;

                List<ConsoleParsable> requiredParameters = new ArrayList<>();
                Object[] parameters = new Object[m.getParameterCount()];

                // First pass fills positional slots in order from the words directly after the
                // method name and collects the required annotated parameters.
                for(var p : m.getParameters()) {
                    if(p.isAnnotationPresent(ConsoleParsable.class)) {
                        var ann = p.getAnnotation(ConsoleParsable.class);
                        if(ann.required())
                            requiredParameters.add(ann);

                        annoMode = true;
                        continue;
                    } else if(annoMode) {
                        // handle the error when the parameters are in the wrong order
                        logger.log("e", "The annotation parameters has to be behind the \"positional parameters\"", "ConsoleParser#parse");
                        return false;
                    }


                    // Positional value number offset+1 sits at args[i+offset+1]; with two
                    // positional parameters and args cmd 5, the second check sees length 2 and
                    // reports that 2 are required, using the singular key only when the first
                    // value is missing.
                    if(args.length <= i + offset + 1) {
                        // report an error here, because the specified parameters are not enough for the method
                        handler.print(offset == 0?
                                            Translations.translate("args_atLeastRequired_Si", args[i], String.valueOf(offset + 1)):
                                            Translations.translate("args_atLeastRequired_Pl", args[i], String.valueOf(offset + 1)));
                        return false;
                    }

                    String str = args[i + offset + 1].strip();
                    Object value = str;
                    // Positional parameters convert only to Boolean and Integer; any other type
                    // gets the stripped word as a String.
                    if(p.getType().equals(Boolean.class)) {
                        value = parseBoolean(str);
                        if(value == null && str != null) {
                            // The message names the word before the value, which for the first
                            // value is the method name itself.
                            handler.print(Translations.translate("args_type_notBoolean", str, args[i + offset]));
                            return false;
                        }
                    } else if(p.getType().equals(Integer.class)) {
                        try {
                            value = Integer.parseInt(str);
                        } catch(Exception er) {
                            handler.print(Translations.translate("args_type_notNumber", str, args[i + offset]));
                            return false;
                        }
                    }

                    parameters[offset] = value;
                    offset++;
                }

                boolean closingBracketFound;
                List<String> parsedAnnoParas = new ArrayList<>();
                int annoIndex;
                // Second pass for named parameters: each iteration reads a name at
                // i+offset+annoIndex+1 and, except for flags, its value one word further on, so
                // annoIndex ends as the number of words consumed after the positional ones.
                for(annoIndex = 0; i + offset + annoIndex + 1 < args.length; annoIndex++) {
                    String word = args[i + offset + annoIndex + 1];
                    var p = Arrays.stream(m.getParameters())
                        .filter(e -> {
                            if(!e.isAnnotationPresent(ConsoleParsable.class))
                                return false;

                            var ann = e.getAnnotation(ConsoleParsable.class);
                            if(!ann.longName().equals(word) && !ann.name().equals(word))
                                return false;
                            return true;
                        })
                        .findAny().orElse(null);

                    // An unknown word while required parameters are still unfilled is an error
                    // instead of the end of this method's arguments.
                    if(p == null && requiredParameters.isEmpty())
                        break;

                    if(p == null) {
                        // report an error here, because the specified parameters are wrong
                        handler.print(Translations.translate("args_parasRequired", requiredParameters.stream().map(e -> e.longName()).collect(Collectors.joining(","))));
                        return false;
                    } else {
                        var ann = p.getAnnotation(ConsoleParsable.class);
                        // Duplicates are detected by either name and only warned about; the later
                        // value overwrites the earlier one.
                        if(ann.enabled() && parsedAnnoParas.contains(word)) {
                            handler.print(Translations.translate("args_multipleTimeSpecified", word));
                        } else if(ann.enabled()) {
                            parsedAnnoParas.add(ann.longName());
                            parsedAnnoParas.add(ann.name());
                        }
                        requiredParameters.remove(p.getAnnotation(ConsoleParsable.class));
                    }

                    // Boolean parameters are flags that take no value: naming one sets it to true.
                    if(p.getType().equals(Boolean.class) || p.getType().equals(boolean.class)) {
                        parameters[indexOfParameter(p, m)] = true;
                        continue;
                    } else if(i + offset + annoIndex + 2 >= args.length) {
                        // report an error here, because the specified parameters are wrong
                        handler.print(Translations.translate("args_parasRequired", requiredParameters.stream().map(e -> e.longName()).collect(Collectors.joining(","))));
                        return false;
                    }

                    int index = indexOfParameter(p, m);
                    String str = args[i + offset + annoIndex + 2].strip();
                    Object value = str;
                    // Named values convert to Integer or Long; other non-array types stay Strings.
                    if(p.getType().equals(Integer.class)) {
                        try {
                            value = Integer.parseInt(str);
                        } catch(Exception e) {
                            handler.print(Translations.translate("args_type_notNumber", str, args[i + offset + annoIndex]));
                            return false;
                        }
                    } else if(p.getType().equals(Long.class)) {
                        try {
                            value = Long.parseLong(str);
                        } catch(Exception e) {
                            handler.print(Translations.translate("args_type_notNumber", str, args[i + offset + annoIndex]));
                            return false;
                        }
                    } else if(p.getType().isArray()) {
                        // if array is used as parameter
                        if(!p.getType().componentType().equals(String.class)) {
                            logger.log("e", "Only strings are supported as array type");
                            return false;
                        }

                        List<String> entries = new ArrayList<>();
                        // A [ opens a list that runs to the next ]; for example, --list [ a b ]
                        // gives {a, b}: annoIndex moves to the first entry and stops on the ], and
                        // after the decrement here and the increments below, all five words count
                        // as consumed. Any other word becomes a one-element array.
                        if("[".equals(value)) {
                            closingBracketFound = false;
                            annoIndex++;
                            for(annoIndex++; i + offset + annoIndex + 1 < args.length; annoIndex++) {
                                if(args[i + offset + annoIndex + 1].strip().equals("]")) {
                                    closingBracketFound = true;
                                    break;
                                }
                                entries.add(args[i + offset + annoIndex + 1].strip());
                            }

                            if(!closingBracketFound) {
                                // if the closing bracket wasn't found
                                handler.print(Translations.translate("args_type_arrayNoClosing"));
                                return false;
                            }
                            annoIndex--;
                            value = entries.toArray(new String[entries.size()]);
                        } else {
                            value = new String[] {value.toString()};
                        }
                    }

                    // increase annoIndex to skip the consumed value
                    annoIndex++;
                    parameters[index] = value;
                }

                // Reached when the words ran out before every required named parameter appeared.
                if(!requiredParameters.isEmpty()) {
                    // report an error here, because the specified parameters are not enough for the method
                    handler.print(Translations.translate("args_parasRequired", requiredParameters.stream().map(e -> e.longName()).collect(Collectors.joining(","))));
                    return false;
                }

                // Flags that were not named become false; other unnamed annotated parameters stay
                // null.
                int index = 0;
                for(var p : m.getParameters()) {
                    if(p.isAnnotationPresent(ConsoleParsable.class) &&
                    (p.getType().equals(Boolean.class) || p.getType().equals(boolean.class)) &&
                    parameters[index] == null) {
                        parameters[index] = false;
                    }
                    index++;
                }

                try {
                    if(!invokeMethod(handler, m, parameters))
                        return false;
                } catch(Exception e) {
                    logger.log("e", e, "Error invoking method '{0}'", m.getName());
                    return false;
                }
                // Skips the consumed words, and the loop's own increment then moves to the next
                // method name; with cmd --n 3 this adds 2, so the next word read is the one after
                // 3.
                i += offset + annoIndex;
            }
        }

        // Required methods that none of the words named.
        if(!requiredMethods.isEmpty()) {
            // report an error here, because required parameters are missing
            handler.print(Translations.translate("args_parasRequired", requiredMethods.stream().map(e -> e.getDeclaredAnnotation(ConsoleParsable.class).longName()).collect(Collectors.joining(","))));
            return false;
        }

        return true;
    }

    /**
     * Only a boolean or Boolean return value can stop parsing, by being false; any other return
     * type is ignored and counts as success. A null or empty argument array calls the method with
     * no arguments.
     */
    private boolean invokeMethod(Object instance, Method method, Object[] args) throws Exception {
        if(method.getReturnType().equals(boolean.class) || method.getReturnType().equals(Boolean.class)) {
            if(!(boolean) (args == null || args.length == 0?method.invoke(instance):method.invoke(instance, args))) {
                logger.log("d", "Return value of '{0}' was false -> exiting parsing of parameters", method.getName());
                return false;
            }
        } else {
            method.invoke(instance, args);
        }

        return true;
    }

    /**
     * Takes the first match in collectMethods order, so a method in the handler's own class wins
     * over a superclass method with the same name; a reflection failure is logged and treated as
     * an unknown word.
     */
    private Method findMethod(String name) {
        try {
            return collectMethods(handlerClass).stream().filter(m -> {
                if(!m.isAnnotationPresent(ConsoleParsable.class))
                    return false;

                var annotation = m.getAnnotation(ConsoleParsable.class);
                if(!annotation.longName().equals(name) && !annotation.name().equals(name))
                    return false;

                return true;
            }).findFirst().orElse(null);
        } catch(Exception ee) {
            logger.log("e", ee, "ConsoleParser#parse");
            return null;
        }
    }

    // collects the declared methods of the class and all its superclasses
    private static List<Method> collectMethods(Class<?> clazz) {
        List<Method> methods = new ArrayList<>();
        // Stops before Object, so its methods are never considered, and interfaces are not walked.
        while(clazz != Object.class) {
            methods.addAll(Arrays.asList(clazz.getDeclaredMethods()));
            clazz = clazz.getSuperclass();
        }
        return methods;
    }

    /**
     * Position of an annotated parameter in the full parameter list, positional ones included,
     * which is its slot in the argument array; -1 if it is not annotated or not on this method.
     */
    private static int indexOfParameter(Parameter para, Method method) {
        int index = 0;
        for(var p : method.getParameters()) {
            if(p.isAnnotationPresent(ConsoleParsable.class) && p.equals(para)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Case-insensitive: true, yes, 1 and ja give true; false, no, 0 and nein give false; anything
     * else, including null, gives null, which the caller treats as invalid.
     */
    public static Boolean parseBoolean(String str) {
        if(str == null)
            return null;

        if(str.equalsIgnoreCase("true") || str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("1") || str.equalsIgnoreCase("ja")){
            return true;
        } else if(str.equalsIgnoreCase("false") || str.equalsIgnoreCase("no") || str.equalsIgnoreCase("0") || str.equalsIgnoreCase("nein")){
            return false;
        }
        return null;
    }
}
