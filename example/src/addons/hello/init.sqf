systemChat "Hello from the example addon";
