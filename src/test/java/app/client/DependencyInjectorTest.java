package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.ixvirex.rpdb.shared.inject.Inject;

/**
 * How the injector creates and joins the objects of the program.
 */
class DependencyInjectorTest {

    static class Service implements Initializable {
        @Inject(targets = "ServiceLog")
        Logger logger;
        @Inject
        PullScheduler first;
        /**
         * Each field gets its own new instance of the bound class.
         */
        @Inject
        PullScheduler second;
        /**
         * Injecting the type being created yields the object under construction.
         */
        @Inject
        Service self;
        @Inject
        static ResponseHandler shared;
        boolean initializedWithFields;

        @Override
        public void init() {
            // init runs only after the fields are filled.
            initializedWithFields = logger != null && first != null && self != null;
        }
    }

    static class Counter {
        final Integer start;

        Counter(Integer start) {
            this.start = start;
        }
    }

    @Test
    void createdObjectsGetBoundInstancesOrNewObjects() {
        DependencyInjector injector = new DependencyInjector(new ConsoleLogger("test"));
        injector.bind(RpdbConfig.class, new RpdbConfig());
        injector.bind(Logger.class, ConsoleLogger.class);
        injector.bind(PullScheduler.class, DelayedTask.class);
        ConsoleWriter writer = new ConsoleWriter();
        injector.bind(ResponseHandler.class, writer);

        Service service = injector.create(Service.class, null, true);
        assertTrue(service.initializedWithFields);
        assertSame(service, service.self);
        assertTrue(service.logger instanceof ConsoleLogger);
        assertEquals("ServiceLog", service.logger.name);
        assertNotSame(service.first, service.second);
        assertSame(writer, Service.shared);

        injector.bind(ResponseHandler.class, new ConsoleWriter());
        injector.create(Service.class, null, false);
        assertSame(writer, Service.shared);
        // Constructor arguments are passed as an Object[].
        assertEquals(5, injector.create(Counter.class, new Object[] { 5 }, false).start);
    }
}
