/*
 * Spring MVC endpoints under /users/{id}: hello returns a greeting with the path id, echo returns
 * the posted body unchanged, and fail always throws IllegalStateException, giving a success, a
 * body round trip and an error to record.
 */
package apmtest.spring;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Spring MVC test's controller, found by the class path scan.
 */
@RestController
public class UserController {

    @GetMapping("/users/{id}/hello")
    public String hello(@PathVariable("id") String id) {
        return "hello " + id;
    }

    @PostMapping("/users/{id}/echo")
    public String echo(@RequestBody String body) {
        return body;
    }

    @GetMapping("/users/{id}/fail")
    public String fail() {
        throw new IllegalStateException("fail");
    }
}
