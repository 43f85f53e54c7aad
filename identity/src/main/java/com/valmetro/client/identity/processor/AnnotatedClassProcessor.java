/*
 * Compile-time annotation processor that collects classes annotated with @AttributeName, checks
 * them, and emits one generated source file that maps each annotation value to a class's qualified
 * name. init builds the ClassWriter, which loads a text template. Each round wraps every annotated
 * class in AnnotatedClass, which reads the value array from the annotation mirror and validates
 * the class shape, and then appends one put line per value to the writer's buffer. Lines
 * accumulate across rounds, and only the final round writes the filled template under the class
 * name that AnnotatedClassMapFactory loads by reflection.
 */
package com.valmetro.client.identity.processor;

import com.valmetro.client.identity.pingfederate.AttributeProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

@SupportedAnnotationTypes("com.valmetro.client.identity.annotation.AttributeName")
public class AnnotatedClassProcessor extends AbstractProcessor {
    
    /**
     * Used by validate to turn each superclass type back into an element while walking up the
     * class hierarchy.
     */
    private Types typeUtils;
    private Elements elementUtils;
    private Filer filer;
    private Messager messager;
    /**
     * Collects mappings across all rounds; it stays null if init could not read the template
     * resource.
     */
    private ClassWriter writer;

    @Override
    public SourceVersion getSupportedSourceVersion() {
        // Reports the running compiler's newest level, so the processor never trails the source
        // level being compiled.
        return SourceVersion.latest(); // For @SupportedSourceVersion
    }

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        this.typeUtils = processingEnv.getTypeUtils();
        this.elementUtils = processingEnv.getElementUtils();
        this.filer = processingEnv.getFiler();
        this.messager = processingEnv.getMessager();
        // A missing or unreadable template is reported as a compile error here instead of escaping
        // from init.
        try {
    	    this.writer = new ClassWriter();
        } catch (Exception e) {
            this.messager.printMessage(Diagnostic.Kind.ERROR, "AnnotatedClassProcessor: "+ e.getMessage());
        }
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {

        log("Current round: " + roundEnv.toString());
        
        // annotations holds only supported types present in the round, so this outer loop runs at
        // most once per round.
        for (TypeElement annotation: annotations) {
            Set<? extends Element> annotatedElements = roundEnv.getElementsAnnotatedWith(annotation);
           
            for (Element element : annotatedElements) {
                
                // The annotation's TYPE target also admits interfaces, enums and annotation types;
                // these are rejected here, and returning at once skips the remaining elements of
                // the round.
                if (element.getKind() != ElementKind.CLASS) {
                    reportCompilationError(element, "annotation @%s only applicable to classes", annotation.getSimpleName());
                    return true;
                }

                // Construction reads the values, validate checks the class shape, and only a class
                // that passes both adds its lines, so a failed class contributes nothing to the
                // generated map.
                try {
                    AnnotatedClass annotatedClass = new AnnotatedClass((TypeElement) element, annotation);
                    log("Annotated element: " + annotatedClass);
                    annotatedClass.validate();
                    writer.addAnnotatedClassMapping(annotatedClass);
                } catch (Exception e) {
                    e.printStackTrace();
                    reportCompilationError(element, e.getMessage());
                    return true;
                }
           
            }
        }

        // Written once in the final round, because the Filer refuses to create the same source
        // file twice and the lines from every earlier round must already be in the buffer.
        if (roundEnv.processingOver()) 
            writer.write();
        
        // Claims the annotation only in the final round; in earlier rounds false leaves
        // @AttributeName visible to other processors.
        return roundEnv.processingOver();
    }

    private void log(String msg) {
        System.out.println("AnnotatedClassProcessor: " + msg);
    }

    /**
     * Attaches the diagnostic to the element so that the error points at the offending class; msg
     * is a format string filled from args after the processor prefix.
     */
    private void reportCompilationError (Element e, String msg, Object... args) {
        messager.printMessage(Diagnostic.Kind.ERROR, String.format("AnnotatedClassProcessor: "+ msg, args), e);
    }

    /**
     * One annotated class: its simple and qualified names plus the annotation's values, read from
     * the annotation mirror.
     */
    class AnnotatedClass {

        TypeElement annotatedClassElement; // Extract the root element of the annotated class
        TypeElement annotation; // Extract the relevant @AttributeName annotation element
        String simpleTypeName;
        String qualifiedTypeName;
        List<String> annotationValue = new ArrayList<>();

        AnnotatedClass(TypeElement annotatedClassElement, TypeElement annotation) {
            this.annotatedClassElement = annotatedClassElement;
            this.annotation = annotation;
            this.simpleTypeName = annotatedClassElement.getSimpleName().toString();
            this.qualifiedTypeName = annotatedClassElement.getQualifiedName().toString(); 

            // Array-valued annotation elements come back as a List of AnnotationValue, hence
            // List.class as the expected type.
            Optional<List> value = findAnnotationValue(annotatedClassElement, annotation.getQualifiedName().toString(), "value", List.class);
            // AnnotationValue.toString gives the source form, so an empty string element prints as
            // two quote characters, has length 2, and makes construction fail.
            long count = value.map(v -> v.stream().filter(a -> a.toString().length() == 2).count()).orElse(0L);
            if (count > 0L)
                throw new IllegalArgumentException(String.format("value of @%s is not assigned or empty.", annotation.getSimpleName(), getQualifiedName()));
            // Each item is kept in quoted source form, e.g. "abc" including its quotes, which lets
            // ClassWriter paste it straight into the generated code as a string literal.
            for(Object item: value.get())
                annotationValue.add(item.toString());
        } 

        String getQualifiedName() {
            return qualifiedTypeName;
        }

        List<String> getAnnotationValue() {
            return annotationValue;
        }

        /**
         * Scans the element's annotation mirrors for the one whose qualified name matches and
         * extracts the named element from it; the result is empty if the annotation or the element
         * is absent.
         */
        private <T> Optional<T> findAnnotationValue(Element element, String annotationClass, String valueName, Class<T> expectedType) {
            Optional<T> ret = Optional.empty();
            for (AnnotationMirror annotationMirror: element.getAnnotationMirrors()) {
                DeclaredType annotationType = annotationMirror.getAnnotationType();
                TypeElement annotationElement = (TypeElement) annotationType.asElement();
                if (annotationElement.getQualifiedName().contentEquals(annotationClass)) {
                        ret = extractValue(annotationMirror, valueName, expectedType);
                        break;
                    }
            }
            return ret;
        }

        private <T> Optional<T> extractValue(AnnotationMirror annotationMirror, String valueName, Class<T> expectedType) {
            // getElementValues holds only explicitly written elements, not defaults, and
            // expectedType.cast throws ClassCastException if the stored value has another type.
            Map<? extends ExecutableElement, ? extends AnnotationValue> elementValues = new HashMap<>(annotationMirror.getElementValues());
            for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : elementValues.entrySet()) {
                if (entry.getKey().getSimpleName().contentEquals(valueName)) {
                    Object value = entry.getValue().getValue();
                    return Optional.of(expectedType.cast(value));
                }
            }
            return Optional.empty();
        }

        /**
         * Each failed check throws a message that process reports as a compile error on the class;
         * the checks run in order, so only the first problem is reported.
         */
        private void validate() throws Exception {
            
            if (!annotatedClassElement.getModifiers().contains(Modifier.PUBLIC)) {
               throw new Exception(String.format("Class %s must be public", qualifiedTypeName)); 
            }

            if (annotatedClassElement.getModifiers().contains(Modifier.ABSTRACT)) {
                throw new Exception(String.format("Class %s must not be abstract", qualifiedTypeName));
            }

            //Find if this class or its superclass implements the following interface
            boolean found = false;
            // Walks upward from the class itself until the interface is found or the hierarchy
            // ends.
            TypeElement currentClass = annotatedClassElement;
            while (!found && currentClass != null) {
                
                // An interface's toString includes its type arguments, e.g.
                // "...AttributeProvider<A,B>", so the name may be followed by "<". Only interfaces
                // each class declares directly are checked.
                if (currentClass.getInterfaces().stream().map(a -> a.toString())
                    .anyMatch(i -> i.equals(AttributeProvider.class.getName()) || i.startsWith(AttributeProvider.class.getName() + "<"))) {
                    found = true;
                    break;
                }
                // Object's superclass is NoType, for which asElement returns null, and that ends
                // the walk.
                currentClass = (TypeElement) typeUtils.asElement(currentClass.getSuperclass());
            }

            if (!found) {
                throw new Exception(String.format("Class %s annotated with @%s must implement the interface %s", qualifiedTypeName, annotation.getSimpleName(), AttributeProvider.class.getName()));
            }

            //Find public constructor with zero parameters
            boolean emptyConstructorFound = false;
            // Only constructors with no parameters and the public modifier count; a private or
            // protected no-argument constructor does not satisfy the check.
            for (Element enclosed : annotatedClassElement.getEnclosedElements()) {

                if (enclosed.getKind() != ElementKind.CONSTRUCTOR)
                    continue;
                ExecutableElement constructorElement = (ExecutableElement) enclosed;
                if (constructorElement.getParameters().size() != 0)
                    continue;
                if (constructorElement.getModifiers().contains(Modifier.PUBLIC)) {
                    emptyConstructorFound = true;
                    break;
                }
            }

            if (!emptyConstructorFound) {
                throw new Exception(String.format("Class %s annotated with @%s must provide public default non-argument constructor", qualifiedTypeName, annotation.getSimpleName()));
            }
        }

        @Override
        public String toString() {
            return String.format("Class %s annotated with @%s that has values: %s", qualifiedTypeName, annotation.getSimpleName(), annotationValue);
        }
    }

    /**
     * Accumulates one put line per annotation value across rounds and renders them into the
     * template as the generated source.
     */
    class ClassWriter {

        String classTemplate;
        /**
         * The first placeholder takes the already quoted value verbatim and the second wraps the
         * qualified class name in quotes, e.g. value "abc" on class a.B yields
         * put(annotationClassesMap, "abc", "a.B");
         */
        String mappingTemplate = "\t\tput(annotationClassesMap, %s, \"%s\");\n"; 
        StringBuilder mapping = new StringBuilder();

        ClassWriter() throws Exception {
            // The template is read as a resource from the processor's own classpath; when it is
            // missing the stream is null, so the reader constructor throws and init reports the
            // failure.
            InputStream is = AnnotatedClassProcessor.class.getClassLoader().getResourceAsStream("AnnotatedClassMappingTemplate.txt");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                // The template later serves as a format string, so it needs a single %s slot for
                // the mapping lines, and any literal percent sign must be written as %%.
                classTemplate = reader.lines().collect(Collectors.joining("\n"));
            }   
        }

        void addAnnotatedClassMapping(AnnotatedClass annotatedClass) {
            // A class with several values yields several lines for the same class; values repeated
            // across classes are appended as they come, with no check here.
            annotatedClass.getAnnotationValue().stream()
                    .forEach(v -> mapping.append(String.format(mappingTemplate, v, annotatedClass.getQualifiedName())));
        }

        void write() {
            
            try {
                // The generated class name is shared with AnnotatedClassMapFactory, which loads
                // the compiled result at run time.
                JavaFileObject fileObject = filer.createSourceFile(AnnotatedClassMapFactory.GENERATE_CLASS_NAME);
                try (Writer writer = fileObject.openWriter()) { 
                    // All collected lines fill the template's slot in one format call; if none
                    // were collected, the slot becomes empty.
                    writer.write(String.format(classTemplate, mapping.toString()));
                }
            } catch (Exception e) {
                messager.printMessage(Diagnostic.Kind.ERROR, "AnnotatedClassProcessor: "+ e.getMessage());
            }    
        }   
    }
}
